/*
 * Turns java.util.logging records into console lines. Each line has a level tag cut or padded to
 * 10 characters, an optional HH:mm:ss time and the message. When the suppress flag is set,
 * characters outside printable ASCII and the whitespace controls become '?'. SEVERE records, and
 * WARNING records that carry a throwable, get a second line that repeats the level and points to
 * the log file, the logger name and the record's sequence number.
 */
package com.lanvotro.common.logging;

import com.lanvotro.common.util.LanvotroProperties;

import java.security.AccessController;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.LogRecord;

import sun.security.action.GetPropertyAction;

public class LanvotroConsoleFormatter extends java.util.logging.Formatter {
    private boolean _severeDetails = true;
    /**
     * Taken from LanvotroProperties when the formatter is built; no constructor changes it.
     */
    private boolean _onlyPrintableChar = LanvotroProperties.LOG_SUPPRESS_MULTIBYTES;

    public static final int LEVEL_COLUMN = 10;
    /**
     * Read through a privileged action, so lines end with the platform's separator even under a
     * security manager.
     */
    private String lineSeparator =
        AccessController.doPrivileged(new GetPropertyAction(strings[3]));

    private boolean _includeDate = true;

    /**
     * One formatter is shared by all instances, so format locks on it; the synchronized on format
     * guards only a single instance.
     */
    private static DateFormat dateFormatter =
        new SimpleDateFormat("HH:mm:ss"); //$NON-NLS-1$

    public LanvotroConsoleFormatter() {
        super();
    }

    /**
     * Adds ten spaces and then keeps the first ten characters: "[INFO]" becomes "[INFO]" plus four
     * spaces, and a longer tag is cut off.
     */
    private String pad(String str) {
        String formatStr = str + strings[0];
        return formatStr.substring(0, LEVEL_COLUMN);
    }
    /**
     * printPointer turns on the pointer line after severe records; the time stays included.
     */
    public LanvotroConsoleFormatter(boolean printPointer) {
        this(printPointer, true);
    }

    public LanvotroConsoleFormatter(boolean printPointer, boolean includeDate) {
        super();
        _severeDetails = printPointer;
        _includeDate = includeDate;
    }
    /**
     * The filter keeps tab, line feed, vertical tab, form feed and carriage return (codes 9 to 13)
     * and ASCII up to 127; e.g. 'é' (233) and the escape character (27) become '?'.
     */
    public synchronized String formatMessage(LogRecord record) {
        if (_onlyPrintableChar) {
            String message = super.formatMessage(record);
            int length = message != null ? message.length() : 0;
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < length; i++) {
                char ch = message.charAt(i);
                int code = ch;
                if (code > 127 || (code < 9 || (code > 13 && code <= 31)))
                    ch = '?';
                buffer.append(ch);
            }
            return buffer.toString();
        } else {
            return super.formatMessage(record);
        }

    }
    public synchronized String format(LogRecord record) {

        StringBuffer sb = new StringBuffer();

        // Uses this class's formatMessage, so the character filter also applies to format.
        String message = this.formatMessage(record);
        message = message == null ? strings[2] : message;

        String levelName =
            pad("[" + record.getLevel().getLocalizedName() + "]"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(levelName);

        if (_includeDate) {
            Date date = new Date();
            synchronized (dateFormatter) {
                sb.append("" + (dateFormatter.format(date)) + strings[1]); //$NON-NLS-1$
            }
        }

        sb.append(message);

        // display level and action pointer after severe messages and warnings with a throwable
        if (_severeDetails &&
            (record.getLevel().equals(LanvotroLevel.SEVERE) ||
             (record.getLevel().equals(LanvotroLevel.WARNING) &&
            record.getThrown() != null))) {

            // print line separator
            sb.append(lineSeparator).append(levelName);

            // print pointer
            sb.append(getPointer(record));
        }

        // print line separator
        sb.append(lineSeparator);

        return sb.toString();
    }

    /**
     * Builds e.g. "See the log file <root log file>, logger com.x, record #42" from
     * LanvotroLogger's root log file name and the record's fields.
     */
    private String getPointer(LogRecord record) {
        return strings[4] + LanvotroLogger.getRootLogFileName() + strings[6]
        + record.getLoggerName() + strings[5] + record.getSequenceNumber();
    }

    private static char[] prepareChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length < 2) {
            chars[0] = (char)('b' ^ chars[0]);
        }
        return chars;
    }
    private static String decode(char[] string) {
        int length;
        char[] chars = string;

        for (int index = 0; (length = chars.length) > index; ++index) {
            char[] buffer = chars;
            int pos = index;
            char c = chars[pos];
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 91;
                    break;
                case 1:
                    mask = 101;
                    break;
                case 2:
                    mask = 86;
                    break;
                case 3:
                    mask = 62;
                    break;
                default:
                    mask = 98;
                    break;
            }
            buffer[pos] = (char)(c ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Fragments used by index in pad, format, getPointer and the line separator lookup; they are
     * filled in the static block.
     */
    private static String[] strings = new String[7];
    static {
        strings[0] = "          "; //$NON-NLS-1$
        strings[1] = " "; //$NON-NLS-1$
        strings[2] = "null"; //$NON-NLS-1$
        strings[3] = "line.separator"; //$NON-NLS-1$
        strings[4] = "See the log file "; //$NON-NLS-1$
        strings[5] = ", record #"; //$NON-NLS-1$
        strings[6] = ", logger "; //$NON-NLS-1$

    }
}
