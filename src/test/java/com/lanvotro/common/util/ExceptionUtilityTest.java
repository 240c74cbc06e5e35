/*
 * Checks ExceptionUtility, which prints stack traces that stop at circular causes and reads
 * messages from throwables whose own accessors may throw. It also builds user-facing messages
 * chosen by exception kind and rebuilds a Throwable from printed trace text. Expected traces come
 * from the JDK's printStackTrace with line endings turned into \n. The helper exceptions give a
 * nested cause, a circular cause, and Broken, whose accessors throw.
 */
package com.lanvotro.common.util;

import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.InvocationTargetException;
import org.junit.Test;
import org.xml.sax.SAXParseException;

public class ExceptionUtilityTest {
    /**
     * inner and nested produce an IllegalStateException whose cause is an IOException carrying a
     * real stack trace.
     */
    private static void inner() throws IOException {
        throw new IOException("inner");
    }

    private static Exception nested() {
        try {
            inner();
            return null;
        } catch (IOException e) {
            return new IllegalStateException("outer", e);
        }
    }

    /**
     * Reference trace from Throwable.printStackTrace, with CRLF turned into LF so the comparisons
     * do not depend on the platform.
     */
    private static String jdkTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString().replace("\r\n", "\n");
    }

    /**
     * getMessage, toString and printStackTrace(PrintWriter) all throw; getLocalizedMessage calls
     * getMessage, so it throws as well.
     */
    static class Broken extends Exception {
        public String getMessage() {
            throw new IllegalStateException();
        }

        public String toString() {
            throw new UnsupportedOperationException();
        }

        public void printStackTrace(PrintWriter pw) {
            throw new IllegalStateException();
        }
    }

    @Test
    public void finiteTracePrintStackTraceSafelyAndToStringSafely() {
        Exception e = nested();
        String trace = ExceptionUtility.finiteTrace(e);
        // For an ordinary chain, finiteTrace matches the JDK output exactly, including the Caused
        // by block and its trailing ... more line.
        assertEquals(jdkTrace(e), trace);
        assertTrue(trace, trace.indexOf("\nCaused by: java.io.IOException: inner\n\tat ") > 0 && trace.endsWith(" more\n"));
        StringWriter sw = new StringWriter();
        ExceptionUtility.printStackTraceSafely(e, new PrintWriter(sw));
        assertEquals(trace, sw.toString().replace("\r\n", "\n"));
        assertEquals("java.lang.IllegalStateException: outer", ExceptionUtility.toStringSafely(e));
    }

    @Test
    public void finiteTraceStopsAtACircularCauseAndCanDropFrames() {
        Exception a = new Exception("a");
        Exception b = new Exception("b", a);
        // a and b are each other's cause, so the trace stops where a repeats and marks it instead
        // of looping.
        a.initCause(b);
        assertTrue(ExceptionUtility.finiteTrace(a).endsWith(
                "Caused by: java.lang.Exception: a\n\t[CIRCULAR REFERENCE: java.lang.Exception: a]\n"));

        // With false, the java.lang.reflect.Method.invoke frame is left out while the p.A frame
        // stays.
        Exception e = new Exception("x");
        e.setStackTrace(new StackTraceElement[] {new StackTraceElement("p.A", "m", "A.java", 1),
                new StackTraceElement("java.lang.reflect.Method", "invoke", "Method.java", 2)});
        assertEquals("java.lang.Exception: x\n\tat p.A.m(A.java:1)\n", ExceptionUtility.finiteTrace(e, false));
    }

    @Test
    public void safeAccessorsNameTheFailure() {
        Broken b = new Broken();
        // Each safe accessor catches the failure and returns a marker naming the call and the
        // exception class; printStackTraceSafely writes its marker to the writer instead.
        assertEquals("<toString() threw java.lang.UnsupportedOperationException>", ExceptionUtility.toStringSafely(b));
        assertEquals("<getMessage() threw java.lang.IllegalStateException>", ExceptionUtility.getMessageSafely(b));
        assertEquals("<getLocalizedMessage() threw java.lang.IllegalStateException>",
                ExceptionUtility.getLocalizedMessageSafely(b));
        StringWriter sw = new StringWriter();
        ExceptionUtility.printStackTraceSafely(b, new PrintWriter(sw, true));
        assertEquals("<printStackTrace() threw java.lang.IllegalStateException>", sw.toString());
    }

    @Test
    public void getMessageFromThrowableAddsTheCause() {
        // IOException messages get an I/O error prefix and the cause's message in parentheses.
        assertEquals("I/O error: cannot write (disk full)", ExceptionUtility.getMessageFromThrowable(
                new IOException("cannot write", new IOException("disk full"))));
    }

    @Test
    public void getMessageFromThrowableBranches() {
        // InvocationTargetException is unwrapped to its target before the message is built.
        assertEquals("I/O error: x", ExceptionUtility.getMessageFromThrowable(
                new InvocationTargetException(new IOException("x"))));
        // With no message, the text of Class.toString is used.
        assertEquals("class java.lang.Exception", ExceptionUtility.getMessageFromThrowable(new Exception()));
        // SAX parse errors add the system id and the line, but not the column.
        assertEquals("bad tag (in file:/a.xml, line 3)", ExceptionUtility.getMessageFromThrowable(
                new SAXParseException("bad tag", null, "file:/a.xml", 3, 4)));
        // NullPointerException and IllegalArgumentException get the fixed message plus each
        // throwable in the chain in parentheses, while IllegalStateException here keeps just its
        // own message.
        String rt = ExceptionUtility.RUNTIME_EXCEPTION_MESSAGE;
        assertEquals(rt + " (java.lang.NullPointerException)", ExceptionUtility.getMessageFromThrowable(new NullPointerException()));
        assertEquals(rt + " (java.lang.IllegalArgumentException: bad) (java.io.IOException: io)",
                ExceptionUtility.getMessageFromThrowable(new IllegalArgumentException("bad", new IOException("io"))));
        assertEquals("state", ExceptionUtility.getMessageFromThrowable(new IllegalStateException("state")));
    }

    @Test
    public void createThrowableReadsAPrintedTrace() {
        Exception e = nested();
        // The first line gives the class to instantiate and the message, each at line gives a
        // frame, and the Caused by block becomes the cause.
        Throwable t = ExceptionUtility.createThrowable(jdkTrace(e));
        assertSame(IllegalStateException.class, t.getClass());
        assertEquals("outer", t.getMessage());
        StackTraceElement[] want = e.getStackTrace();
        StackTraceElement[] got = t.getStackTrace();
        assertEquals(want.length, got.length);
        // Frames are compared part by part; for native frames the expected string has Native
        // Method where a file name would be, so the rebuilt frame must carry that text.
        for (int i = 0; i < want.length; i++) {
            assertEquals(want[i].getClassName() + want[i].getMethodName() + want[i].getLineNumber()
                    + (want[i].isNativeMethod() ? "Native Method" : want[i].getFileName()), got[i].getClassName()
                    + got[i].getMethodName() + got[i].getLineNumber() + got[i].getFileName());
        }
        assertSame(IOException.class, t.getCause().getClass());
        assertEquals("inner", t.getCause().getMessage());
        // The cause's frames are rebuilt as well; its first frame prints the same as the original.
        assertEquals(e.getCause().getStackTrace()[0].toString(), t.getCause().getStackTrace()[0].toString());
    }

    @Test
    public void createThrowableFrameForms() {
        // Mixed CRLF and LF endings and frame forms: a module@version/ prefix, Native Method,
        // Unknown Source, an app// prefix, a file with no line number, and a trailing ... more
        // line that adds no frame.
        Throwable t = ExceptionUtility.createThrowable("java.lang.IllegalArgumentException: bad: value\r\n"
                + "\tat java.base@17/java.lang.Thread.run(Thread.java:833)\r\n"
                + "\tat p.Q.nat(Native Method)\n"
                + "\tat p.Q$1.<init>(Unknown Source)\n"
                + "\tat app//p.R.m(R.java)\n"
                + "\t... 4 more\n");
        assertSame(IllegalArgumentException.class, t.getClass());
        // Only the first colon splits class from message, so the message keeps its own colon.
        assertEquals("bad: value", t.getMessage());
        StackTraceElement[] st = t.getStackTrace();
        assertEquals(4, st.length);
        // The module prefix is dropped, and a missing line number becomes -1.
        assertEquals(new StackTraceElement("java.lang.Thread", "run", "Thread.java", 833), st[0]);
        assertTrue(st[1].isNativeMethod());
        assertEquals("p.Q.nat(Native Method)", st[1].toString());
        assertEquals(new StackTraceElement("p.Q$1", "<init>", "Unknown Source", -1), st[2]);
        assertEquals(new StackTraceElement("p.R", "m", "R.java", -1), st[3]);

        // A class that cannot be loaded yields a plain Exception whose message is the whole first
        // line.
        Throwable unknown = ExceptionUtility.createThrowable("no.such.Failure: gone\n\tat p.A.m(A.java:1)");
        assertSame(Exception.class, unknown.getClass());
        assertEquals("no.such.Failure: gone", unknown.getMessage());
    }
}
