package com.lanvotro.common.stacktrace;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * StackTraceParser parses a String containing an exception and stack trace
 * information created by the standard JDK and returns a
 * StackTrace object.
 * 
 *      see com.lanvotro.common.stacktrace.ParsedStackTrace
 */
public class StackTraceParser {
    static final Pattern headPattern = 
    	Pattern.compile("^(Caused by: |Exception in thread \"[^\"]*\" )?([^\\s:]+)(?:: ?(.*))?$");
    static final Pattern framePattern = 
    	Pattern.compile("^at\\s+(?:[^\\s(/]*/)*([^\\s(/]+)\\.([^\\s(./]+)\\(([^:)]*)(?::(\\d+))?\\)");

    /**
     * Create a parsed stack trace from a String of lines that contain the
     * serialized representation of an exception.
     * 
     * @param name
     *            the name given to the parsed trace.
     * 
     * @param lines
     *            the String holding the trace lines.
     * 
     * @exception CannotParseException
     */
    public static StackTrace parse(String name, String lines)
            throws CannotParseException {
        try {
            ParsedStackTrace stackTrace = (ParsedStackTrace) (new StackTraceParser())
                    .parse(new BufferedReader(new StringReader(lines)));
            stackTrace.setName(name);
            stackTrace.setOriginal(lines);
            return stackTrace;
        } catch (IOException e) {
            CannotParseException cpe = new CannotParseException(e.getMessage(),
                    lines);
            cpe.initCause(e);
            throw cpe;
        }
    }

    /**
     * Parse a stack trace and return a ParsedStackTrace object. Since this
     * method parses a single stack trace in isolation, the caller was required
     * to have determined whether there might be nested stack traces that should
     * be read as part of this string. <br>
     * 
     * To start the trace expansion, obtain the first line of valid String and
     * pass it along with the BufferedReader.
     * 
     * @param r
     *            a BufferedReader from which the next stack trace should be
     *            read.
     * 
     * @return a StackTrace.
     * 
     * @throws IOException
     *             if an IO error occurs.
     * @throws CannotParseException
     *             if the input holds no line.
     */
    public StackTrace parse(BufferedReader r) throws IOException,
            CannotParseException {
        String line = nextLine(r);
        if (line == null) {
            throw new CannotParseException(literals[3], "");
        }
        return parse(line, r);
    }

    /**
     * Given a String containing the Exception message and its class at the
     * header followed by zero or more stack frame elements, this method extracts
     * the information for the StackFrameImpl's, and stores this information in a
     * ParsedStackTrace. The stack trace will be more than one line if it is a 
     * nested (child) Exception.
     * 
     * Converts the first line into a ParsedStackTrace. Then subsequent lines are
     * read in, analyzed, and added to the StackTrace; a line that starts a
     * nested trace is parsed recursively, other lines are skipped.
     * 
     * @param line
     *            a validated non-null line containing an exception message and
     *            exception class name.
     * 
     * @param r
     *            the BufferedReader from which more lines may need to be read,
     *            depending on the contents of the first line.
     * 
     * @return a ParsedStackTrace object.
     */
    ParsedStackTrace parse(String line, BufferedReader r) throws IOException,
            CannotParseException {
        
        String className;
        String exceptionMessage;
        Matcher m = headPattern.matcher(line);
        if (m.find() && m.groupCount() >= 2) {
            className = m.group(2);
            exceptionMessage = m.group(3);
        } else {
            // If a formatted exception message wasn't found, let the entire line
            // be the className with an exceptionMessage of "".
            className = line;
            exceptionMessage = "";
        }
        ParsedStackTrace stackTrace = new ParsedStackTrace(className, exceptionMessage);

        line = nextLine(r);
        while (line != null) {
            if (line.startsWith(literals[2])) {
                StackFrame frame = parseStackFrame(line);
                if (frame != null) {
                    stackTrace.addFrame(frame);
                }
            } else if (line.startsWith(literals[1])) {
                ParsedStackTrace nested = parse(line, r);
                if (nested != null) {
                    stackTrace.setNested(nested);
                }
            }
            line = nextLine(r);
        }
        return stackTrace;
    }

    /**
     * Handle the parsing of one stack frame line.
     * 
     * @param line
     *            the String that represents one StackFrameImpl.
     * 
     * @return a StackFrameImpl constructed from the line, or null if the line
     *         does not match the frame format.
     */
    StackFrame parseStackFrame(String line) {
        Matcher m = framePattern.matcher(line);
        if (!m.find()) {
            return null;
        }
        String className = m.group(1);
        String methodName = m.group(2);
        String fileName = m.group(3);
        String lineNumberStr = m.group(4);
        int lineNumber;
        if (lineNumberStr != null && lineNumberStr.length() > 0) {
            try {
                lineNumber = Integer.parseInt(lineNumberStr);
            } catch (NumberFormatException e) {
                lineNumber = -1;
            }
        } else {
            lineNumber = -1;
        }

        if (className != null && methodName != null) {
            if (fileName == null || !fileName.endsWith(literals[0])) {
                fileName = "";
            }
            return new StackFrameImpl(className, methodName, fileName, lineNumber);
        } else {
            return null;
        }
    }

    /**
     * Attempts to read the next line from this reader. If it succeeds, it makes
     * sure the line has no leading or trailing whitespace. If it encounters an
     * end of stream, it returns null.
     */
    String nextLine(BufferedReader br) throws IOException {
        String line = br.readLine();
        return line == null ? null : line.trim();
    }


    //Just a way to remove hardcoded strings
    private static String []    literals = {	".java",
            "Caused by:",
            "at ",
            "There is no stack trace to parse."
    };

    private static char[] toChars(String lit) {
        char[] chars = lit.toCharArray();
        if(chars.length < 2) chars[0] ^= 24;
        return chars;
    }
    private static String decodeString(char[] chars) {
       for(int i = 0, len = chars.length;i < len;i++) {
          char [] t = chars;
          int idx = i;
          t[idx] = (char)(t[idx] ^ (((0x0 == i%5) ? 10 : (0x1 == i%5) ? 64 : (0x2 == i%5) ? 32 : (0x3 == i%5) ? 96 : 24)));
       }
       return new String(chars).intern();
   }
}
