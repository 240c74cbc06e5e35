package usercode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Socket;

/**
 * Stands for the code under test that the sandbox confines: AgPolicy names
 * the first frame outside sun., java., javax. and com.lanvotro. in a denial.
 */
public class UserCode {
    public static String readFile(File file) throws IOException {
        BufferedReader in = new BufferedReader(new FileReader(file));
        try {
            return in.readLine();
        } finally {
            in.close();
        }
    }

    public static void writeFile(File file, String text) throws IOException {
        FileWriter out = new FileWriter(file);
        try {
            out.write(text);
        } finally {
            out.close();
        }
    }

    public static void connect(int port) throws IOException {
        new Socket("127.0.0.1", port).close();
    }

    /** Reads the file named by the system property sandbox.secret while it loads. */
    public static class StaticRead {
        public static final String TEXT;
        static {
            try {
                TEXT = readFile(new File(System.getProperty("sandbox.secret")));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
