package com.lanvotro.common.util;

import com.lanvotro.LanvotroException;
import com.lanvotro.common.logging.LanvotroLogger;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.SocketException;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.xml.sax.SAXParseException;

/**
 * Provides functionality for safely handling Exceptions. Often
 * if we are in an Exception handler or cleanup routine, we do not
 * want additional exceptions occurring that will prevent
 * the cleanup operation from completing. These methods safely
 * access exception stuff that doesn't work out so well...
 */
public class ExceptionUtility {

    /**
     * A private constructor to make the class uninstantiable
     */
    private ExceptionUtility() {
    }

    /**
     * Constructs an instance of a Throwable based on a stack trace dump.
     * We want only basic information about the class, message, cause
     * and stack trace.
     *
     * @param fullStackTrace the stack trace from which the throwable
     * should be created
     *
     * @return a newly created Throwable
     */
    public static Throwable createThrowable(String fullStackTrace) {
        if (StringUtility.nullOrEmpty(fullStackTrace)) {
            return new Exception(strings[48]);
        }
        String remainingTrace = fullStackTrace;
        String topThrowableOnly = null;
        Throwable cause = null;
        String[] stacks = null;
        int causeStartIndex = fullStackTrace.indexOf(strings[46]);
        if (causeStartIndex != -1) {
            topThrowableOnly = fullStackTrace.substring(0, causeStartIndex);
            int causedByStartIndex = fullStackTrace.indexOf(CAUSED_BY, causeStartIndex);
            int remainingTraceEnd = fullStackTrace.length();
            if (causedByStartIndex != -1) {
                remainingTraceEnd = causedByStartIndex;
                String rest = fullStackTrace.substring(causedByStartIndex
                        + CAUSED_BY.length());
                cause = createThrowable(rest);
            }
            remainingTrace = fullStackTrace.substring(causeStartIndex,
                    remainingTraceEnd);
            stacks = remainingTrace.split(strings[50]);
        } else {
            topThrowableOnly = fullStackTrace;
        }

        Throwable top = _guessThrowableInstance(topThrowableOnly);

        if (cause != null) {
            try {
                top.initCause(cause);
            } catch (IllegalStateException swallowed) {
                LanvotroLogger.getDiagnosticLogger(strings[47]).warning(strings[49] + fullStackTrace);
            }
        }

        ArrayList traceList = new ArrayList();
        if (stacks != null) {
            for (int i = 0; i < stacks.length; i++) {
                StackTraceElement stackTraceElement = _makeStackTrace(stacks[i]);
                if (stackTraceElement != null) {
                    traceList.add(stackTraceElement);
                }
            }
        }
        top.setStackTrace((StackTraceElement[]) traceList
                .toArray(new StackTraceElement[traceList.size()]));
        return top;
    }

    /**
     * Constructs an instance of a StackTraceElement based on a single stack trace entry 
     *
     * @param stackTrace this represents a stack trace 
     *
     * @return a newly created StackTraceElement 
     */
    static StackTraceElement _makeStackTrace(String stackTrace) {
      if (StringUtility.nullOrEmpty(stackTrace)) {
          return null;
      }

      StackTraceElement stackTraceElement = null;
      Matcher matcher = stackTraceRegex.matcher(stackTrace);
      if (!matcher.find()) {
          return null;
      }
      
      String declaringClass = matcher.group(1);
      String methodName = matcher.group(2);
      String fileName = matcher.group(3);
      int lineNumber = strings[34].equals(fileName) ? -2 : -1;
      try {
          lineNumber = Integer.parseInt(matcher.group(5));
      }
      catch (Exception doNothing) {
          // keep the default line number
      }

      try {
          Class<?> stackTraceElementClass = ExceptionUtility.stackTraceElementClass == null
                  ? (ExceptionUtility.stackTraceElementClass = classLiteral(strings[33]))
                  : ExceptionUtility.stackTraceElementClass;
          Constructor<?> defaultConstructor = stackTraceElementClass.getDeclaredConstructor();
          defaultConstructor.setAccessible(true);

          stackTraceElement = (StackTraceElement) defaultConstructor.newInstance();
          
          Field field = stackTraceElementClass.getDeclaredField(strings[32]);
          field.setAccessible(true);
          field.set(stackTraceElement, declaringClass);
          
          field = stackTraceElementClass.getDeclaredField(strings[31]);
          field.setAccessible(true);
          field.set(stackTraceElement, methodName);
          
          field = stackTraceElementClass.getDeclaredField(strings[35]);
          field.setAccessible(true);
          field.set(stackTraceElement, fileName);

          field = stackTraceElementClass.getDeclaredField(strings[36]);
          field.setAccessible(true);
          field.setInt(stackTraceElement, lineNumber);
      }
      catch (Exception e) {
          // the element could not be filled in by reflection
          return null;
      }
      return stackTraceElement;
    }

    /**
     * Marks the start of a cause in a stack trace dump
     */
    private static final String CAUSED_BY = 
        "Caused by: "; 

    static Throwable _guessThrowableInstance(String exceptionName) {
        String exceptionNameSave = exceptionName.trim();
        char[] chars = exceptionNameSave.toCharArray();
        int i;
        for (i = 0; i < chars.length; i++) {
            if (!((chars[i]) == '.' || Character.isJavaIdentifierPart(chars[i]))) {
                break;
            }
        }
        exceptionName = exceptionNameSave.substring(0, i);
        Throwable throwable;
        try {
            Class exceptionClass = Class.forName(exceptionName);
            String msg = exceptionNameSave.substring(i).trim();
            if (msg.length() > 0) {
                msg = msg.replaceFirst(strings[28], ""); 
                msg = msg.replaceFirst(strings[29], ""); 
                Constructor constructor = exceptionClass.getConstructor(stringClass == null ? (stringClass = classLiteral(strings[30])) : stringClass); 
                throwable = (Throwable) constructor.newInstance(msg);
            } else {
                throwable = (Throwable) exceptionClass.newInstance();
            }
        } catch (Exception e) {
            throwable = new Exception(exceptionNameSave);
        }
        return throwable;
    }

    /**
     * a regex to decode one entry of a stack trace
     */
    private static final Pattern stackTraceRegex = Pattern.compile("^\\s*at\\s+(?:[^\\s(/]*/)*([^\\s(/]+)\\.([^\\s(./]+)\\(([^:)]*)(:(\\d+))?\\)");

    /**
     * Dump the stack trace of the exception including every stack frame.
     *
     * @param thrown         an exception who is printing its stack trace
     */
    public static String finiteTrace(Throwable thrown) {
        return finiteTrace(thrown, true);
    }

    /**
     * Dump a stack trace of the exception and its causes. For each cause, the lines
     * that coincide with the parent's stack trace are reported only as a count.
     *
     * If fullTrace is false, then frames rejected by StringUtility.keepTrace are not included in the trace
     *
     * @param thrown         an exception who is printing its stack trace
     * @param fullTrace      true to include every stack frame
     */
    public static String finiteTrace(Throwable thrown, boolean fullTrace) {
        HashSet visitedCauses = new HashSet();
        StringBuffer stringBuffer = new StringBuffer(512);

        // print out the top-level exception message
        stringBuffer.append(thrown).append('\n');
        // print out the stack trace elements
        StackTraceElement[] stackTrace = thrown.getStackTrace();
        // the stack trace may be null
        if (stackTrace == null) {
            return stringBuffer.append(strings[52]).toString();
        }
        for (int i = 0; i < stackTrace.length; i++) {
            // keepTrace returns true if the element should be printed
            if (fullTrace || StringUtility.keepTrace(stackTrace[i], false)) {
                stringBuffer.append(strings[41]).append(stackTrace[i]).append('\n');
            }
        }

        // mark that this throwable has been visited
        visitedCauses.add(thrown);

        // if there is a cause, print that out as well
        Throwable cause = thrown.getCause();
        if (cause != null) {
            _causeTrace(stringBuffer, visitedCauses, stackTrace, cause, fullTrace);
        }
        return stringBuffer.toString();
    }

    /**
     * Private helper method to print the stack trace for the cause of the thrown exception
     * used recursively to walk through (and print) the exception chain
     *
     * @param stringBuffer    the buffer used to print the stack trace details
     * @param visitedCauses   a HashSet of visited causes used to check for infinite recursion
     * @param parentTrace     the stack trace of the parent thrown exception
     * @param thrown          an exception who is printing its stack trace
     * @param fullTrace       true to include every stack frame
     */
    private static void _causeTrace(StringBuffer stringBuffer, HashSet visitedCauses, StackTraceElement[] parentTrace, Throwable thrown, boolean
        fullTrace) {

        assert thrown != null && parentTrace != null;

        // print out the top-level exception message
        stringBuffer.append(CAUSED_BY).append(thrown).append('\n');
        if (visitedCauses.contains(thrown)) {
            stringBuffer.append(strings[42]).append(thrown).append(strings[43]); 
            return;
        } else {
            visitedCauses.add(thrown);
        }

        // print out the remaining stack trace elements
        StackTraceElement[] thrownTrace = thrown.getStackTrace();
        int m = thrownTrace.length - 1;
        int n = parentTrace.length - 1;
        while (m >= 0 && n >= 0 && parentTrace[n].equals(thrownTrace[m])) {
            m--;
            n--;
        }
        int framesInCommon = thrownTrace.length - 1 - m;
        for (int i = 0; i <= m; i++) {
            // keepTrace returns true if the element should be printed
            if (fullTrace || StringUtility.keepTrace(thrownTrace[i], false)) {
                stringBuffer.append(strings[41]).append(thrownTrace[i]).append('\n');
            }
        }
        // if no stack entries in common, do not print the message below
        if (framesInCommon != 0) {
            stringBuffer.append(strings[44]).append(framesInCommon).append(strings[40]); 
        }

        // if there is a cause, print that out as well
        Throwable cause = thrown.getCause();
        if (cause != null) {
            _causeTrace(stringBuffer, visitedCauses, thrownTrace, cause, fullTrace);
        }
    }

    /**
     * Walk down the exception's causes (if any) building up a
     * array of String where every element is a line.
     *
     * @param traceArray     the ArrayList used to accumulate the trace
     * @param thrown         an exception who is printing its stack trace
     * @param fullTrace      true to use the cleaned stack trace
     * @param counter        the counter to determine how deep we are in the trace
     */
    public static void retrieveFactoryStackTrace(ArrayList traceArray,
                                                 Throwable thrown,
                                                 boolean fullTrace,
                                                 int counter) {
        // restrict this method to printing 20 chained causes
        // useful for preventing infinite recursion caused by
        // exceptions with causes that become trapped in a cycle
        if ((counter) > 20) { 
            traceArray.add(strings[26]);
            traceArray.add(strings[25]);
            return;
        }
        if (counter > 0) {
            traceArray.add(" ");
        }
        traceArray.add(counter > 0 ? CAUSED_BY + thrown.getClass().getName()
                : strings[27] + thrown.getClass().getName() + " " + thrown.getMessage());
        traceArray.add(thrown.getMessage());
        traceArray.add(strings[26]);
        Object[] stackTrace = null;
        if (fullTrace) {
            stackTrace = StringUtility.cleanStackTraceAsArray(thrown, true);
        } else {
            stackTrace = thrown.getStackTrace();
        }
        for (int i = 0; i < stackTrace.length; i++) {
            traceArray.add(stackTrace[i].toString());
        }
        if (thrown.getCause() != null) {
            retrieveFactoryStackTrace(traceArray,
                                      thrown.getCause(),
                                      fullTrace,
                                      (counter) + 1);
        }
    }

    /**
     * Walk down the exception's causes (if any) building up a
     * array of String where every element is a line.
     *
     * @param traceArray     the ArrayList used to accumulate the trace
     * @param thrown         an exception who is printing its stack trace
     * @param fullTrace      true to use the cleaned stack trace
     * @param counter        the counter to determine how deep we are in the trace
     */
    public static void retrieveStackTrace(ArrayList traceArray,
                                          Throwable thrown, boolean fullTrace,
                                          int counter) {
        // restrict this method to printing 20 chained causes
        // useful for preventing infinite recursion caused by
        // exceptions with causes that become trapped in a cycle
        if ((counter) > 20) { 
            traceArray.add(strings[26]);
            traceArray.add(strings[25]);
            return;
        }
        if (counter > 0) {
            traceArray.add(" ");
        }
        traceArray.add(counter > 0 ? CAUSED_BY + thrown.getClass().getName()
                : strings[27] + thrown.getClass().getName() + " " + thrown.getMessage());
        traceArray.add(strings[26]);
        Object[] stackTrace = null;
        if (fullTrace) {
            stackTrace = StringUtility.split(StringUtility.cleanTrace(thrown),
                    StringUtility.nl);
        } else {
            stackTrace = thrown.getStackTrace();
        }
        for (int i = 0; i < stackTrace.length; i++) {
            traceArray.add(stackTrace[i].toString());
        }
        if (thrown.getCause() != null) {
            retrieveStackTrace(traceArray, thrown.getCause(), fullTrace,
                    (counter) + 1);
        }
    }

    /**
     * Check if the throwable is declared in the method.
     * @param method the method
     * @param e      the throwable to test
     * @param out    a string that will be printed in the error message 
     */
    public static void checkDeclaredException(Method method, Throwable e, String out)
            throws Throwable {

        Class[] decl = method.getExceptionTypes();
        Class eType = e.getClass();

        // If this is a runtime exception, it is ok. Propagate it.
        if ((runtimeExceptionClass == null? (runtimeExceptionClass = classLiteral(
                strings[38])) : runtimeExceptionClass).isAssignableFrom(eType) || 
            (errorClass == null? (errorClass = classLiteral(strings[37]) ) : errorClass).isAssignableFrom(eType)) {
            throw e; 
        }

        // Check if the exception is in the throw clause. 
        for (int i = 0; i < decl.length; i++) {
            if (decl[i].isAssignableFrom(eType)) {
                throw e;
            }
        }

        // Else, wrap the exception.
        throw new UndeclaredThrowableException(e, out);
    }

    static Class runtimeExceptionClass; 

    static Class errorClass; 

    /**
     * Get a nice error message from a throwable.  This will return the throwable's message if
     * it exists or the classname if it does not.
     *
     * @param throwable the throwable
     *
     * @return the error message
     */
    public static String getMessageFromThrowable(Throwable throwable) {
        // if you are an InvocationTargetException, substitute your cause
        // so that we interrogate the real exception in the block below
        if (throwable instanceof InvocationTargetException
            && throwable.getCause() != null) {
            throwable = throwable.getCause();
        }

        String msg = getMessageSafely(throwable);

        if (StringUtility.nullOrEmpty(msg)) {
            msg = throwable.getClass().toString();
        }

        if (throwable instanceof SAXParseException) {
            SAXParseException saxParseException = (SAXParseException) throwable;
            msg = throwable.getMessage() + strings[3] + saxParseException.getSystemId() + 
                    strings[12] + saxParseException.getLineNumber() + ")"; 
        } else if (throwable.getClass().getName().endsWith(strings[22])) { 
            msg = strings[5] + msg; 
        } else if (throwable.getClass().getName().endsWith(strings[17])) { 
            msg = strings[11] + msg; 
        } else if (throwable.getClass().getName().endsWith(strings[16])) { 
            msg = strings[21] + msg; 
        } else if (throwable instanceof NumberFormatException) {
            msg = strings[14] + msg; 
        } else if (throwable instanceof UnsupportedEncodingException
                || throwable instanceof IllegalCharsetNameException
                || throwable instanceof UnsupportedCharsetException) {
            msg = strings[4] + msg; 
        } else if (throwable instanceof SocketException) {
            msg = strings[2] + msg; 
        } else if (throwable instanceof OutOfMemoryError) {
            // the exception's own message is not used
            msg = strings[7]; 
        } else if (throwable instanceof IOException) {
            msg = strings[8] + msg; 
        } else if (throwable instanceof NoSuchMethodException) {
            msg = strings[18] + msg; 
        } else if (throwable instanceof ClassNotFoundException) {
            msg = strings[13] + msg; 
        } else if (throwable instanceof CannotUndoException) {
            if (throwable.getCause() != null) {
                msg = strings[20] + 
                        getMessageFromThrowable(throwable.getCause());
            } else {
                msg = strings[9]; 
            }
        } else if (throwable instanceof CannotRedoException) {
            if (throwable.getCause() != null) {
                msg = strings[6] + 
                        getMessageFromThrowable(throwable.getCause());
            } else {
                msg = strings[24]; 
            }
        } else if ((throwable instanceof RuntimeException || throwable instanceof AssertionError) && !(throwable instanceof LanvotroException)) {
            // an IllegalStateException keeps its message unless its top frames
            // are all native methods of matching classes
            boolean display = false;
            if (throwable instanceof IllegalStateException) {
                StackTraceElement[] stes = throwable.getStackTrace();
                for (int i = 0; i < stes.length && i < 10; i++) {
                    if (stes[i].isNativeMethod()
                            && stes[i].getClassName().indexOf(strings[15]) >= 0) { 
                        continue;
                    } else {
                        display = true;
                        break;
                    }
                }
            }
            if (!display) {
                if (throwable instanceof NullPointerException) {
                    msg = RUNTIME_EXCEPTION_MESSAGE + strings[19] + strings[23]; 
                } else {
                    msg = RUNTIME_EXCEPTION_MESSAGE + strings[19] + throwable.getClass().getName() + strings[10]
                            + msg + ")"; 
                }
            }
        }

        if (throwable.getCause() != null) {
            if (msg.startsWith(RUNTIME_EXCEPTION_MESSAGE)) {
                msg = msg + strings[19] + toStringSafely(throwable.getCause()) + ")"; 
            } else {
                // in case the thrown exception recursively includes the cause message,
                // only add the cause's message to our message string if it is different
                if (throwable.getCause().getMessage() != null &&
                        !getMessageSafely(throwable.getCause()).equals(getMessageSafely(throwable))) {
                    msg = msg + strings[19] +
                        getMessageSafely(throwable.getCause()) + ")"; 
                }
            }
        }
        return msg;
    }

    public static String RUNTIME_EXCEPTION_MESSAGE = "An unexpected internal error occurred";

    /**
     * Get a nice error message from a throwable that is safe for display
     * in the status bar. That is, it has no line-breaks.
     *
     * @param throwable the throwable
     *
     * @return the error message
     */
    public static String getOneLineMessageFromThrowable(Throwable throwable) {
        return getMessageFromThrowable(throwable).replace('\n', ' ').replace(
                '\r', ' ');
    }

    /**
     * Gets the message from the given Throwable.  If an exception
     * happens in doing so, return the class name of the exception
     * thrown from Throwable.getMessage
     *
     * @param throwable the Throwable whose message we want
     *
     * @return the message from the Throwable
     */
    public static String getMessageSafely(Throwable throwable) {
        try {
            return throwable.getMessage();
        } catch (Throwable swallowed) {
            return strings[51] + swallowed.getClass().getName()
                    + strings[0]; 
        }
    }

    /**
     * Gets the localized message from the given Throwable.  If an exception
     * happens in doing so, return the class name of the exception
     * thrown from Throwable.getLocalizedMessage
     *
     * @param throwable the Throwable whose localized message we want
     *
     * @return the localized message from the Throwable
     */
    public static String getLocalizedMessageSafely(Throwable throwable) {
        try {
            return throwable.getLocalizedMessage();
        } catch (Throwable swallowed) {
            return strings[45] + swallowed.getClass().getName()
                    + strings[0]; 
        }
    }

    /**
     * Gets the String from the given Throwable.  If an exception
     * happens in doing so, return the class name of the exception
     * thrown from Throwable.toString
     *
     * @param throwable the Throwable whose String we want
     *
     * @return the string from the Throwable
     */
    public static String toStringSafely(Throwable throwable) {
        try {
            return throwable.toString();
        } catch (Throwable swallowed) {
            return strings[1] + swallowed.getClass().getName()
                    + strings[0]; 
        }
    }

    /**
     * Safely print the stack trace of the Throwable with no message to System.err
     *
     * @param throwable the throwable
     */
    public static void printStackTraceSafely(Throwable throwable) {
        try {
            throwable.printStackTrace();
        } catch (Throwable swallowed) {
            System.err.println(strings[39] + swallowed.getClass().getName()
                    + strings[0]); 
        }
    }

    /**
     * Safely print the stack trace of the Throwable with no message to the given stream
     *
     * @param throwable the throwable
     * @param ps        the stream to print to
     */
    public static void printStackTraceSafely(Throwable throwable, PrintStream ps) {
        try {
            throwable.printStackTrace(ps);
        } catch (Throwable swallowed) {
            ps.print(strings[39] + swallowed.getClass().getName()
                    + strings[0]); 
        }
    }

    /**
     * Safely print the stack trace of the Throwable with no message to the given writer
     *
     * @param throwable the throwable
     * @param pw        the writer to print to
     */
    public static void printStackTraceSafely(Throwable throwable, PrintWriter pw) {
        try {
            throwable.printStackTrace(pw);
        } catch (Throwable swallowed) {
            pw.print(strings[39] + swallowed.getClass().getName()
                    + strings[0]); 
        }
    }

    static Class stackTraceElementClass; // = null
    static Class stringClass; // = null

    static Class classLiteral(String s) {
    	try {
    		return Class.forName(s);
    	} catch (ClassNotFoundException ex) {
    		throw ((NoClassDefFoundError) new NoClassDefFoundError().initCause(ex));
    	}
    }

    private static char[] toCharArray(String ss) {
        char[] cs = ss.toCharArray();
        if (cs.length < 2) cs[0] ^= 0x6b;
        return cs;
    }

    // each char is XORed with a key that cycles over five values
    private static String decodeString(char[] cs) {
        int len = cs.length;
        for (int i = 0; i < len; i++) {
            switch (i % 5) {
                case 0:
                    cs[i] ^= ']';
                    break;
                case 1:
                    cs[i] ^= '\b';
                    break;
                case 2:
                    cs[i] ^= 'I';
                    break;
                case 3:
                    cs[i] ^= '[';
                    break;
                default:
                    cs[i] ^= 'k';
                    break;
            }
        }
        return new String(cs).intern();
    }

    private static String[] strings = new String[53];

    static {
  strings[0] = ">";
  strings[1] = "<toString() threw ";
  strings[2] = "Network error: ";
  strings[3] = " (in ";
  strings[4] = "Unsupported character encoding: ";
  strings[5] = "XML error: ";
  strings[6] = "Cannot redo: ";
  strings[7] = "Out of memory";
  strings[8] = "I/O error: ";
  strings[9] = "Cannot undo";
  strings[10] = ": ";
  strings[11] = "Parse error: ";
  strings[12] = ", line ";
  strings[13] = "Class not found: ";
  strings[14] = "Invalid number: ";
  strings[15] = "sun.awt.";
  strings[16] = "LicenseException";
  strings[17] = "ParseException";
  strings[18] = "Method not found: ";
  strings[19] = " (";
  strings[20] = "Cannot undo: ";
  strings[21] = "License error: ";
  strings[22] = "XMLException";
  strings[23] = "java.lang.NullPointerException)";
  strings[24] = "Cannot redo";
  strings[25] = "More than 20 causes: the rest are not shown";
  strings[26] = "Stack trace:";
  strings[27] = "Exception: ";
  strings[28] = "^:";
  strings[29] = "^\\s+";
  strings[30] = "java.lang.String";
  strings[31] = "methodName";
  strings[32] = "declaringClass";
  strings[33] = "java.lang.StackTraceElement";
  strings[34] = "Native Method";
  strings[35] = "fileName";
  strings[36] = "lineNumber";
  strings[37] = "java.lang.Error";
  strings[38] = "java.lang.RuntimeException";
  strings[39] = "<printStackTrace() threw ";
  strings[40] = " more\n";
  strings[41] = "\tat ";
  strings[42] = "\t[CIRCULAR REFERENCE: ";
  strings[43] = "]\n";
  strings[44] = "\t... ";
  strings[45] = "<getLocalizedMessage() threw ";
  strings[46] = "\n\t";
  strings[47] = "exception";
  strings[48] = "No stack trace given";
  strings[49] = "Cannot set the cause of the throwable read from this trace: ";
  strings[50] = "\r?\n";
  strings[51] = "<getMessage() threw ";
  strings[52] = "\t(no stack trace)\n";
    }

}
