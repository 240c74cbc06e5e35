package com.lanvotro.common.logging;

import com.lanvotro.common.util.LanvotroProperties;
import com.lanvotro.common.util.ExceptionUtility;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;

/**
 Lanvotro version of the Plain JDK logging formatter.

 <p>Each record starts with a header made of the padded level, a time stamp,
 the record's sequence number and the logger name; every line of the message
 and of any logged stack trace is prefixed with that header.</p>
 */

public class LanvotroPlainFormatter extends Formatter {
    private boolean _onlyPrintableChar = LanvotroProperties.LOG_SUPPRESS_MULTIBYTES;
    private static DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private static final int LOGNAME_OFFSET = ("com.lanvotro".length() + 1);

    /**
     Creates a new formatter.
     */
    public LanvotroPlainFormatter() {
    }

    private static String stringTable[] = new String[5];

    static {
        stringTable[0] = "Thrown: ";
        stringTable[1] = " ";
        stringTable[2] = ":";
        stringTable[3] = "> ";
        stringTable[4] = "null";
    }

    /**
     Provides a string representation of the LogRecord.

     @param record the LogRecord to convert to a string.
     @return the LogRecord in string form.
     */
    public synchronized String format(LogRecord record) {

        StringBuffer sb = new StringBuffer(48);

        /* left justify the level field for more readability */
        sb.append(pad(new StringBuffer().append('[').append(record.getLevel().getLocalizedName()).append(']').toString(), 10));

        /* format the time stamp */
        synchronized (dateFormatter) {
            sb.append(new StringBuffer().append("").append(dateFormatter.format(new Date())).append(stringTable[1]).toString());
        }

        sb.append('<').append(record.getSequenceNumber());
        sb.append(stringTable[2]);
        sb.append(getLogName(record));
        sb.append(stringTable[3]);

        /* format the log message itself */
        String message = formatMessage(record);
        if (message == null) {
            message = stringTable[4];
        }
        StringBuffer locSb = new StringBuffer(message);

        Throwable thrown = record.getThrown();

        String lineSeparator = LanvotroProperties.LINE_SEPARATOR;
        if (thrown != null) {
            if (!message.endsWith(lineSeparator)) {
                locSb.append(lineSeparator);
            }
            locSb.append(stringTable[0]);
            locSb.append(ExceptionUtility.finiteTrace(thrown));
            if (LanvotroProperties.PRINT_STACK_TRACE) {
                ExceptionUtility.printStackTraceSafely(thrown);
            }

        }
        sb.append(locSb.toString().replaceAll
                (lineSeparator, Matcher.quoteReplacement(new StringBuffer().append(lineSeparator).append(sb.toString()).toString())));

        sb.append(lineSeparator);

        return sb.toString();
    }

    private String getLogName(LogRecord record) {
        String loggerName = record.getLoggerName();

        // cut the common logger-name prefix to keep the lines short
        if (loggerName != null && loggerName.startsWith("com.lanvotro.") && loggerName.length() > LOGNAME_OFFSET) {
            loggerName = loggerName.substring(LOGNAME_OFFSET);
        }

        return loggerName;
    }

    private String pad(String s, int length) {
        int padLength = length - s.length();
        if (padLength <= 0) {
            return s;
        }

        StringBuffer padding = new StringBuffer(length).append(s);
        for (int i = 0; i < padLength; i++) {
            padding.append(' ');
        }
        return padding.toString();
    }

    /**
     Returns the record's localized message with its parameters filled in,
     non-printable and non-ASCII characters replaced by '?' when multibyte
     characters are suppressed.

     @param record  the LogRecord whose message to return.
     @return the formatted message of the record.
     */
    public synchronized String formatMessage(LogRecord record) {
        if (_onlyPrintableChar) {
            String inputMessage = super.formatMessage(record);
            if (inputMessage == null) {
                return "";
            }
            int inLen = inputMessage.length();
            char[] printable = new char[inLen];
            for (int i = 0; i < inLen; i++) {
                char currentChar = inputMessage.charAt(i);
                // accept the character if it is printable ASCII or whitespace
                // this removes the unicode characters that make up the two-byte rune
                // incompatibilities in the utf-8 output.
                if (currentChar > '\u007f' || currentChar < '\t'
                        || (currentChar > '\r' && currentChar <= '\u001f')) {
                    currentChar = '?';
                }
                printable[i] = currentChar;
            }
            return new String(printable);
        } else { // not suppressing the multibyte characters
            return super.formatMessage(record);
        }
    }

    private static char[] toXorChars(String s) {
        char[] c = s.toCharArray();
        if (c.length < 2) c[0] ^= 43;
        return c;
    }

    private static String fromXorChars(char[] c) {
        for (int i = 0, len = c.length; i < len; i++) {
            switch (i % 5) {
                case 0:
                    c[i] ^= 117;
                    break;
                case 1:
                    c[i] ^= 29;
                    break;
                case 2:
                    c[i] ^= 91;
                    break;
                case 3:
                    c[i] ^= 126;
                    break;
                default:
                    c[i] ^= 43;
            }
        }
        //here we intern the string so that duplicate strings will use the same memory
        return new String(c).intern();
    }
}
