package com.lanvotro.common.logging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import junit.framework.TestCase;

/**
 * Logs failed tests to a file
 */
public class BugLogger {

    public static final File BUGS_FILE;
    public static final String ENCODING;
    static
    {
        BUGS_FILE = new File("bugs/failed-tests.txt");//$NON-NLS-1$
        ENCODING= "UTF-8"; //$NON-NLS-1$
    }

    private static BugLogger defaultLogger;

    /**
     * Logs a failed test to BUGS_FILE.
     */
    public static void bug(int failureStatus, TestCase testCase) throws FileNotFoundException, UnsupportedEncodingException {
        // synchronized so that concurrent callers don't interleave their output
        synchronized (BUGS_FILE) {
            getDefaultLogger().log(failureStatus, testCase);
        }
    }

    /**
     * Returns the default BugLogger. If this is the first access to the logger,
     * opens the file
     */
    public static BugLogger getDefaultLogger() throws FileNotFoundException, UnsupportedEncodingException {
        if (defaultLogger == null) {
            defaultLogger = new BugLogger(openFile());
        }
        return defaultLogger;
    }

    /**
     * Opens BUGS_FILE for appending bug information.
     */
    private static OutputStreamWriter openFile() throws FileNotFoundException, UnsupportedEncodingException {
        BUGS_FILE.getParentFile().mkdirs();
        FileOutputStream fos = new FileOutputStream(BUGS_FILE, true);
        return new OutputStreamWriter(fos, ENCODING);
    }

    private PrintWriter out;

    public BugLogger(Writer writer) {
        out = new PrintWriter(writer);
    }

    /**
     * Logs the given failure status and the test's class and name
     */
    public void log(int failureStatus, TestCase testCase) {
        out.println(failureStatus + "\t" + testCase.getClass().getName()
                + "." + testCase.getName());
        out.flush();
    }

    /**
     * Closes this logger's writer.
     */
    public void close() {
        out.close();
    }

/* start auto-generated obfuscation methods */
private static char[] stringToChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
        chars[0] = (char) (chars[0] ^ 114);
    }
    return chars;
  }
  private static String decodeString(char[] chars) {
     for (int i = 0; i < chars.length; i++) {
        switch (i % 5) {
           case 0:{
             chars[i] = (char) (chars[i] ^ 67);
             break;
           }
          case 1:{
            chars[i] = (char) (chars[i] ^ 63);
            break;
          }
         case 2:{
           chars[i] = (char) (chars[i] ^ 37);
           break;
         }
        case 3:{
          chars[i] = (char) (chars[i] ^ 20);
          break;
        }
       default:{
         chars[i] = (char) (chars[i] ^ 114);
       }
      }
    }
    return new String(chars).intern();
 }
/* end auto-generated obfuscation methods */
 



}
