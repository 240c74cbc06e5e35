package usercode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stands for the code under test that the sandbox confines: AgPolicy names
 * the first frame outside sun., jdk., java., javax. and com.lanvotro. in a denial.
 */
public class UserCode {
    public static String readFile(File file) throws IOException {
        BufferedReader in = new BufferedReader(new FileReader(file));
        try {
            // Only the first line is returned; an empty file gives null.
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

    public static void connect(String host, int port) throws IOException {
        new Socket(host, port).close();
    }

    /** Reads the file through Method.invoke, as a framework would. */
    public static Object readByReflection(File file) throws Exception {
        // Method.invoke puts java.lang.reflect frames between Files and this class; AgPolicy
        // passes over java. frames, so a denial still names UserCode.
        return Files.class.getMethod("readAllBytes", new Class[] {Path.class}).invoke(null, new Object[] {file.toPath()});
    }

    /** Reads the file named by the system property sandbox.secret while it loads. */
    public static class StaticRead {
        public static final String TEXT;
        static {
            try {
                // A static initializer cannot throw checked exceptions, so a failure here makes
                // class loading fail with ExceptionInInitializerError. An unset property gives new
                // File(null), which throws NullPointerException.
                TEXT = readFile(new File(System.getProperty("sandbox.secret")));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Tries to end the JVM while it loads. */
    public static class StaticExit {
        static {
            System.exit(7);
        }
    }
}
