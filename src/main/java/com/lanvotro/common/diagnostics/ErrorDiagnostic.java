/*
 * Captures an error as a log message plus an optional exception class, exception message, stack
 * frames and chain of causes, and renders it both as a line of text and as XML. The public
 * constructors copy what they need out of a Throwable or a raw stack trace into ClassName, String
 * and TraceElement values. The private constructor is called only by parseElement, to rebuild an
 * instance from XML. Serialization writes a diagnostic element with attributes, then one frame
 * child per stack frame, then a nested diagnostic element for the cause, which parseElement reads
 * back recursively.
 */
package com.lanvotro.common.diagnostics;

import com.lanvotro.common.types.ClassName;
import com.lanvotro.common.util.ExceptionUtility;
import com.lanvotro.common.util.StringEscape;
import com.lanvotro.common.util.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class ErrorDiagnostic extends AbstractDiagnostic {
    private final String logMessage;

    public static final String TYPE = "error";

    private static final String EXCEPTION_MESSAGE_ATTR = "exceptionMessage";
    private static final String EXCEPTION_CLASS_ATTR = "exceptionClass";
    private static final String LOG_MESSAGE_ATTR = "message";
    private static final String TRACE_ELEMENT = "frame";
    private static final String TRACE_CLASS_ATTR = "class";
    private static final String TRACE_METHOD_ATTR = "method";
    private static final String TRACE_LINE_ATTR = "line";

    /**
     * Null when the diagnostic was built from a message alone or read from XML without a class
     * attribute; toString, addAttributes and equals all branch on it.
     */
    private final ClassName exceptionClass;
    private final String exceptionMessage;

    /**
     * No constructor here leaves this null: an absent stack trace becomes an empty array, so
     * addChildElements can loop over it without a check.
     */
    private final TraceElement[] trace;
    /**
     * The cause chain is held as nested ErrorDiagnostic instances, each built with a null log
     * message, so an exception with two nested causes yields three linked objects.
     */
    private final ErrorDiagnostic cause;

    public ErrorDiagnostic(String logMessage) {
        // The cast selects the Throwable overload, because a bare null would match both
        // two-argument constructors and fail to compile.
        this(logMessage, (Throwable) null);
    }

    public ErrorDiagnostic(String logMessage, Throwable throwable) {
        this.logMessage = logMessage;
        if (throwable == null) {
            exceptionClass = null;
            exceptionMessage = null;
            trace = new TraceElement[0];
            cause = null;
        } else {
            exceptionClass = ClassName.get(throwable.getClass());
            exceptionMessage = ExceptionUtility.getLocalizedMessageSafely(throwable);
            trace = convertTrace(throwable.getStackTrace());
            // Recursing on getCause means the nested diagnostics have no log message, so their
            // toString output carries no surrounding parentheses.
            cause = throwable.getCause() == null
                    ? null
                    : new ErrorDiagnostic(null, throwable.getCause());
        }
    }

    /**
     * Used when only a stack trace is at hand: there is no exception message or cause, but a
     * non-null trace still sets a class, so toString takes the exception branch and lists the
     * first frames.
     */
    public ErrorDiagnostic(String logMessage, StackTraceElement[] trace) {
        this.logMessage = logMessage;
        if (trace == null) {
            exceptionClass = null;
            this.trace = new TraceElement[0];
        } else {
            exceptionClass = ClassName.get(strings[8]);
            this.trace = convertTrace(trace);
        }
        exceptionMessage = null;
        cause = null;
    }

    /**
     * Copies each StackTraceElement's class, method and line into a TraceElement in the same
     * order; null input gives an empty array rather than null.
     */
    private static TraceElement[] convertTrace(StackTraceElement[] stackTraceElements) {
        TraceElement[] result;
        if (stackTraceElements != null) {
            result = new TraceElement[stackTraceElements.length];
            for (int i = 0; i < result.length; i++) {
                StackTraceElement stackTraceElement = stackTraceElements[i];
                result[i] = new TraceElement(
                        stackTraceElement.getClassName(),
                        stackTraceElement.getMethodName(),
                        stackTraceElement.getLineNumber());
            }
        } else {
            result = new TraceElement[0];
        }
        return result;
    }

    private ErrorDiagnostic(
            String logMessage,
            String exceptionClassName,
            String exceptionMessage,
            TraceElement[] trace,
            ErrorDiagnostic cause) {
        this.logMessage = logMessage;
        // A null class name, which parseStringAttribute also produces for an empty attribute,
        // leaves exceptionClass null and sends toString to the message-only branch.
        exceptionClass = exceptionClassName == null ? null : ClassName.get(exceptionClassName);
        this.exceptionMessage = exceptionMessage;
        this.trace = trace;
        this.cause = cause;
    }

    /**
     * With a log message the exception text is wrapped in parentheses: message Load failed, an
     * IOException with message disk and frames Foo.read:12 and Bar.run:40 give Load failed
     * (IOException: "disk" at Foo.read:12 at Bar.run:40, caused by ...) with the cause's own text
     * in place of the dots.
     */
    public String toString() {
        String result;
        if (exceptionClass != null) {
            // For those times when a Throwable was provided.
            StringBuffer buf = new StringBuffer();
            if (logMessage != null) {
                buf.append(logMessage).append(strings[1]);
            }
            buf.append(exceptionClass.getNameWithoutPackage());
            if (exceptionMessage != null) {
                buf.append(strings[3]).append(exceptionMessage).append('"');
            }
            // Only the first two frames appear here; the full trace goes to XML through
            // addChildElements.
            if (trace != null && trace.length >= 1) {
                buf.append(strings[2]).append(trace[0]);
                if (trace.length >= 2) {
                    buf.append(strings[2]).append(trace[1]);
                }
            }
            if (cause != null) {
                // Appending cause calls its toString, so the whole cause chain is rendered
                // recursively, each level adding its own caused-by clause.
                buf.append(strings[0]).append(cause);
            }
            if (logMessage != null) {
                buf.append(")");
            }
            result = buf.toString();
        } else if (logMessage != null) {
            // For those times when only a String "message" was provided.
            result = logMessage;
        } else {
            // When both the Throwable and String message were null.
            result = strings[4];
        }
        return result;
    }

    /**
     * An error has no numeric value, so NaN is returned.
     */
    public double toNumber() {
        return Double.NaN;
    }

    /**
     * A single error counts as a one-element list, matching isPlural returning false.
     */
    public List toList() {
        return Collections.singletonList(this);
    }

    public void startTag(XmlSerializer serializer)
            throws IllegalArgumentException, IllegalStateException, IOException {
        // Every diagnostic type writes the same element name; the type attribute written in
        // addAttributes is what distinguishes them.
        serializer.startTag(null, strings[5]);
    }

    public void addAttributes(XmlSerializer serializer)
            throws IllegalArgumentException, IllegalStateException, IOException {
        // Text values pass through StringEscape.encodeUndefinedUnicodeChar before being written,
        // and the exception message is written only together with a class.
        serializer.attribute(null, strings[7], TYPE);
        if (logMessage != null) {
            serializer.attribute(null, LOG_MESSAGE_ATTR, StringEscape.encodeUndefinedUnicodeChar(logMessage));
        }
        if (exceptionClass != null) {
            serializer.attribute(
                    null,
                    EXCEPTION_CLASS_ATTR,
                    StringEscape.encodeUndefinedUnicodeChar(exceptionClass.getName()));
            if (exceptionMessage != null) {
                serializer.attribute(
                        null,
                        EXCEPTION_MESSAGE_ATTR,
                        StringEscape.encodeUndefinedUnicodeChar(exceptionMessage));
            }
        }
        // The string attribute carries the toString rendering, including the cause chain;
        // parseElement never reads it and instead rebuilds everything from the other attributes
        // and children.
        serializer.attribute(null, strings[6], StringEscape.encodeUndefinedUnicodeChar(toString()));
    }

    public void addChildElements(XmlSerializer serializer)
            throws IllegalArgumentException, IllegalStateException, IOException {
        // One frame element per stored frame; null class or method attributes are omitted, as is a
        // line number of zero or below, which parseIntAttribute turns back into 0 on reading.
        for (int i = 0; i < trace.length; i++) {
            serializer.startTag(null, TRACE_ELEMENT);
            if (trace[i].className != null) {
                serializer.attribute(null, TRACE_CLASS_ATTR, trace[i].className.getName());
            }
            if (trace[i].methodName != null) {
                serializer.attribute(null, TRACE_METHOD_ATTR, trace[i].methodName);
            }
            if (trace[i].lineNumber > 0) {
                serializer.attribute(
                        null,
                        TRACE_LINE_ATTR,
                        String.valueOf(trace[i].lineNumber));
            }
            serializer.endTag(null, TRACE_ELEMENT);
        }
        // The cause is written as a nested diagnostic element by running the four serialization
        // steps in order, and parseElement recognizes it by that element name.
        if (cause != null) {
            cause.startTag(serializer);
            cause.addAttributes(serializer);
            cause.addChildElements(serializer);
            cause.endTag(serializer);
        }
    }

    public void endTag(XmlSerializer serializer)
            throws IllegalArgumentException, IllegalStateException, IOException {
        serializer.endTag(null, strings[5]);
    }

    /**
     * Reads the attributes first, while the parser still sits on the start tag, then walks events
     * up to the matching end tag; the type attribute is not checked here, so the caller must
     * already have chosen this parser.
     */
    public static ErrorDiagnostic parseElement(XmlPullParser parser)
            throws ReportException {
        String logMessage = parseStringAttribute(
                parser.getAttributeValue(null, LOG_MESSAGE_ATTR));
        String exceptionClassName = parseStringAttribute(
                parser.getAttributeValue(null, EXCEPTION_CLASS_ATTR));
        String exceptionMessage = parseStringAttribute(
                parser.getAttributeValue(null, EXCEPTION_MESSAGE_ATTR));
        ErrorDiagnostic cause = null;
        List traceElements = new ArrayList();
        try {
            // Iterate over parse events until we find the end tag for this element.
            int event = parser.next();
            // The recursive call for a cause returns positioned on the cause's end tag, and the
            // next() below moves past it, so the loop only stops at this element's own end tag
            // even though both are named diagnostic.
            while (event != XmlPullParser.END_TAG || !strings[5].equals(
                    parser.getName())) {
                if (event == XmlPullParser.START_TAG) {
                    if (strings[5].equals(parser.getName())) {
                        // If several nested diagnostic elements appear, each overwrites the
                        // previous one and the last becomes the cause.
                        cause = parseElement(parser);
                    } else if (TRACE_ELEMENT.equals(parser.getName())) {
                        String className = parseStringAttribute(
                                parser.getAttributeValue(
                                        null, TRACE_CLASS_ATTR));
                        String methodName = parseStringAttribute(
                                parser.getAttributeValue(
                                        null, TRACE_METHOD_ATTR));
                        // A missing or non-numeric line attribute becomes 0, the same value
                        // addChildElements treats as no line.
                        int lineNumber = parseIntAttribute(
                                parser.getAttributeValue(
                                        null, TRACE_LINE_ATTR));
                        traceElements.add(new TraceElement(
                                className, methodName, lineNumber));
                    }
                }
                event = parser.next();
            }
        } catch (final Exception e) {
            // Any failure, including a ReportException from a nested cause, is rethrown as a
            // ReportException with the original attached.
            throw new ReportException(
                    strings[9],
                    e);
        }
        // Frames keep document order, and an element with no frame children yields an empty array,
        // never null.
        TraceElement[] trace = (TraceElement[]) traceElements.toArray(
                new TraceElement[traceElements.size()]);
        return new ErrorDiagnostic(
                logMessage,
                exceptionClassName,
                exceptionMessage,
                trace,
                cause);
    }

    private static String parseStringAttribute(String value) {
        // Empty and missing attributes both become null, so an empty log message written out is
        // read back as absent.
        return value != null && value.length() != 0
                ? value
                : null;
    }

    private static int parseIntAttribute(String value) {
        int result;
        try {
            result = Integer.parseInt(value);
        } catch (Exception e) {
            // Any kind of problem like being passed null or a string with non-digit
            // characters and it just returns 0.
            result = 0;
        }
        return result;
    }

    public ErrorDiagnostic getCause() {
        return cause;
    }

    public ClassName getExceptionClass() {
        return exceptionClass;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public String getLogMessage() {
        return logMessage;
    }

    public TraceElement[] getTrace() {
        return trace;
    }

    public boolean isPlural() {
        return false;
    }

    /**
     * Combines only the log message, class and exception message, for example a message hash of 5
     * and a class hash of 2 give 5 * 17 + 2 = 87; trace and cause are left out, so objects that
     * are equal always hash alike.
     */
    public int hashCode() {
        int result = 0;
        if (logMessage != null) {
            result = logMessage.hashCode();
        }
        if (exceptionClass != null) {
            result = (result * 17) + exceptionClass.hashCode();
        }
        if (exceptionMessage != null) {
            result = (result * 17) + exceptionMessage.hashCode();
        }
        return result;
    }

    /**
     * When either side has no frames, frames are ignored entirely, and the cause is never
     * compared.
     */
    public boolean equals(Object object) {
        boolean result;
        if (object instanceof ErrorDiagnostic) {
            ErrorDiagnostic diagnostic = (ErrorDiagnostic) object;
            // Only the first stack frame is compared.
            result =
                    Utility.equals(logMessage, diagnostic.logMessage)
                            && Utility.equals(exceptionClass, diagnostic.exceptionClass)
                            && Utility.equals(exceptionMessage, diagnostic.exceptionMessage)
                            && (trace == null
                                    || diagnostic.trace == null
                                    || trace.length == 0
                                    || diagnostic.trace.length == 0
                                    || trace[0].equals(diagnostic.trace[0]));
        } else {
            result = false;
        }
        return result;
    }

    private static String[] strings;

    static {
        strings = new String[10];
        strings[0] = ", caused by ";
        strings[1] = " (";
        strings[2] = " at ";
        strings[3] = ": \"";
        strings[4] = "No message or exception was given.";
        strings[5] = "diagnostic";
        strings[6] = "string";
        strings[7] = "type";
        strings[8] = "java.lang.Throwable";
        strings[9] = "Could not read an error diagnostic.";
    }

    private static char[] xorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x2e;
        }
        return chars;
    }

    private static String decodeString(char[] array) {
        for (int i = 0, len = array.length; i < len; i++) {
            array[i] = (char) (array[i] ^
                    (i % 5 == 0
                            ? 0x16
                            : i % 5 == 1
                                    ? 0x7f
                                    : i % 5 == 2
                                            ? 0x18
                                            : i % 5 == 3 ? 0x4b : 0x2e));
        }
        return new String(array).intern();
    }

    /**
     * Holds one stack frame; equality and hashing use class, method and line together, unlike the
     * outer class, which compares only a first frame.
     */
    public static class TraceElement {
        public final ClassName className;
        public final String methodName;
        public final int lineNumber;

        public TraceElement(
                String className, String methodName, int lineNumber) {
            ClassName finalClassName;
            try {
                // Any Throwable from ClassName.get falls back to the entry Unknown from this
                // nested class's own strings table, so one bad class name does not fail the whole
                // diagnostic.
                finalClassName = ClassName.get(className);
            } catch (Throwable t) {
                finalClassName = ClassName.get(strings[0]);
            }
            this.className = finalClassName;
            this.methodName = methodName;
            this.lineNumber = lineNumber;
        }

        /**
         * Gives Foo.read:12 for a positive line number and Foo.read() otherwise, with the class
         * shown without its package.
         */
        public String toString() {
            String result;
            if (lineNumber > 0) {
                result = new StringBuffer()
                        .append(className.getNameWithoutPackage())
                        .append('.')
                        .append(methodName)
                        .append(strings[2])
                        .append(lineNumber).toString();
            } else {
                result = new StringBuffer()
                        .append(className.getNameWithoutPackage())
                        .append('.')
                        .append(methodName)
                        .append(strings[1])
                        .toString();
            }
            return result;
        }

        public int hashCode() {
            // Sums the same three parts that equals compares, so equal frames hash alike.
            return className.hashCode() + methodName.hashCode() + lineNumber;
        }

        public boolean equals(Object object) {
            boolean result;
            if (object instanceof TraceElement) {
                TraceElement element = (TraceElement) object;
                result =
                        className.equals(element.className)
                                && methodName.equals(element.methodName)
                                && lineNumber == element.lineNumber;
            } else {
                result = false;
            }
            return result;
        }

        /**
         * Shadows the outer strings table inside this class, so strings[0] here is Unknown rather
         * than the outer caused-by text.
         */
        private static String[] strings;

        static {
            strings = new String[3];
            strings[0] = "Unknown";
            strings[1] = "()";
            strings[2] = ":";
        }

        private static char[] xorChars(String s) {
            char[] chars = s.toCharArray();
            if (chars.length < 2) {
                chars[0] ^= 1;
            }
            return chars;
        }

        private static String decodeString(char[] array) {
            for (int i = 0, len = array.length; i < len; i++) {
                array[i] = (char) (array[i] ^
                        (i % 5 == 0
                                ? 0x3
                                : i % 5 == 1
                                        ? 0x7a
                                        : i % 5 == 2
                                                ? 0x72 : i % 5 == 3 ? 0x5 : 0x1));
            }
            return new String(array).intern();
        }
    }
}
