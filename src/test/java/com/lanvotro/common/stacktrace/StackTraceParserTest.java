/*
 * Tests parsing of printed Java stack traces into StackTrace objects holding the exception class,
 * message, frames and nested cause. parsesAJava17Trace prints a real two-level exception and
 * compares each parsed frame with the JVM's own StackTraceElements. frameLineForms feeds single
 * "at" lines with loader and module prefixes, native methods and unknown sources. headerForms
 * covers a header without a message, a message containing colons, a Suppressed line, and input
 * that cannot be parsed.
 */
package com.lanvotro.common.stacktrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.junit.Test;

public class StackTraceParserTest {

    /**
     * Compares the first count parsed frames with the expected elements. count can be smaller than
     * expected.length when trailing frames were folded into "... N more".
     */
    private static void assertFrames(StackTraceElement[] expected, int count, List frames) {
        assertEquals(count, frames.size());
        for (int i = 0; i < count; i++) {
            StackFrame frame = (StackFrame) frames.get(i);
            assertEquals(expected[i].getClassName(), frame.getClassName());
            assertEquals(expected[i].getMethodName(), frame.getMethodName());
            // native frames print "(Native Method)": no file, no line
            boolean isNative = expected[i].isNativeMethod();
            // The parser reports a missing file as an empty string rather than null.
            assertEquals(isNative ? "" : expected[i].getFileName(), frame.getFileName());
            assertEquals(isNative ? -1 : expected[i].getLineNumber(), frame.getLineNumber());
        }
    }

    @Test
    public void parsesAJava17Trace() throws Exception {
        Exception error;
        try {
            // parseInt on "x" throws NumberFormatException, which becomes the cause; the
            // AssertionError is reached only if it did not throw.
            Integer.parseInt("x");
            throw new AssertionError();
        } catch (NumberFormatException e) {
            error = new IllegalStateException("bad: number", e);
        }
        StringWriter out = new StringWriter();
        error.printStackTrace(new PrintWriter(out));
        // Adding the thread prefix that the default uncaught-exception output uses means the
        // parser must strip it before reading the class name.
        String text = "Exception in thread \"main\" " + out;

        StackTrace trace = StackTraceParser.parse("main", text);
        assertEquals("main", trace.getName());
        assertEquals(text, trace.getOriginal());
        assertEquals("java.lang.IllegalStateException", trace.getExceptionClassName());
        assertEquals("bad: number", trace.getExceptionMessage());
        StackTraceElement[] frames = error.getStackTrace();
        assertFrames(frames, frames.length, trace.getFrames());

        StackTrace nested = trace.getNested();
        assertEquals("java.lang.NumberFormatException", nested.getExceptionClassName());
        assertEquals("For input string: \"x\"", nested.getExceptionMessage());
        StackTraceElement[] causeFrames = error.getCause().getStackTrace();
        // the frames in common with the enclosing trace are printed as "... N more"
        int own = causeFrames.length - frames.length + 1;
        assertFrames(causeFrames, own, nested.getFrames());
        // JDK frames print with a "java.base/" module prefix, which the parser has to skip to
        // recover the class name.
        assertEquals("java.base", causeFrames[0].getModuleName());
        assertNull(nested.getNested());
    }

    @Test
    public void frameLineForms() {
        StackTraceParser parser = new StackTraceParser();
        // Each row holds the frame line, then the expected class, method, file and line as text.
        // An empty file with "-1" means no source position, as for native methods and "Unknown
        // Source".
        String[][] cases = {
                {"at app//p.q.C$D.<init>(C.java:12)", "p.q.C$D", "<init>", "C.java", "12"},
                {"at java.base@17.0.2/java.lang.Thread.run(Thread.java:833)", "java.lang.Thread", "run", "Thread.java", "833"},
                {"at loader/mod@1.0/p.C.m(C.java:1)", "p.C", "m", "C.java", "1"},
                {"at jdk.internal.reflect.NativeMethodAccessorImpl.invoke0(Native Method)",
                        "jdk.internal.reflect.NativeMethodAccessorImpl", "invoke0", "", "-1"},
                {"at p.C.lambda$m$0(Unknown Source)", "p.C", "lambda$m$0", "", "-1"},
        };
        for (int i = 0; i < cases.length; i++) {
            StackFrame frame = parser.parseStackFrame(cases[i][0]);
            assertEquals(cases[i][1], frame.getClassName());
            assertEquals(cases[i][2], frame.getMethodName());
            assertEquals(cases[i][3], frame.getFileName());
            assertEquals(Integer.parseInt(cases[i][4]), frame.getLineNumber());
        }
        // A line with no parenthesised source yields null rather than an exception.
        assertNull(parser.parseStackFrame("at something odd"));
        // toString writes a frame back in printed form, with the "at " prefix.
        assertEquals("at p.C.m(C.java:12)", new StackFrameImpl("p.C", "m", "C.java", 12).toString());
    }

    @Test
    public void headerForms() throws Exception {
        StackTrace trace = StackTraceParser.parse("n",
                "java.lang.Error\n\tat p.C.m(C.java:3)\n\tSuppressed: x\nCaused by: p.MyException: a: b\n\t... 1 more\n");
        assertEquals("java.lang.Error", trace.getExceptionClassName());
        // A header without ": " gives an empty message, not null. For "p.MyException: a: b" only
        // the first ": " splits class from message, so the message keeps "a: b".
        assertEquals("", trace.getExceptionMessage());
        assertEquals(1, trace.getFrames().size());
        assertEquals("p.MyException", trace.getNested().getExceptionClassName());
        assertEquals("a: b", trace.getNested().getExceptionMessage());
        // The "... 1 more" line adds no frame to the nested trace.
        assertEquals(0, trace.getNested().getFrames().size());
        try {
            // Empty input throws CannotParseException, which carries the rejected text.
            StackTraceParser.parse("n", "");
            fail();
        } catch (CannotParseException expected) {
            assertEquals("", expected.getTrace());
        }
    }
}
