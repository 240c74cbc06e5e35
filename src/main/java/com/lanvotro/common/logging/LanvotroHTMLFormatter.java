/*
 * Writes log records as rows of an HTML table. getHead opens the page and writes a header row with
 * the columns Seq, Logger, Level and Message. format then writes one row per record with cells in
 * that same order, and getTail closes the table and the page. Text that goes into the cells passes
 * through escape, so '<', '>' and '&' in logger names, levels, messages and stack traces can't
 * break the markup.
 */
package com.lanvotro.common.logging;

import com.lanvotro.common.util.ExceptionUtility;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class LanvotroHTMLFormatter extends Formatter {
    public LanvotroHTMLFormatter() {
        super();
    }
    /**
     * Markup fragments used by index in escape, format, getHead and getTail; they are filled in
     * the static block at the end.
     */
    private static String[] strings = new String[27];

    /**
     * Only '<', '>' and '&' are replaced. A null string is written as the text "<null>", which is
     * itself escaped to "&lt;null&gt;".
     */
    private void escape(StringBuffer buffer, String string) {
        if (string == null) {
            string = strings[10];
        }

        int len = string.length();
        for (int i = 0; i < len; ++i) {
            char ch = string.charAt(i);
            if (ch == '<') {
                buffer.append(strings[13]);
            } else if (ch == '>') {
                buffer.append(strings[12]);
            } else if (ch == '&') {
                buffer.append(strings[11]);
            } else {
                buffer.append(ch);
            }
        }
    }

    /**
     * Builds e.g. <tr><td class="seq">7</td><td class="logger">app</td><td
     * class="level">INFO</td><td class="message">text</td></tr> and a newline, and the cells must
     * stay in the order of getHead's header row.
     */
    public String format(LogRecord record) {
        StringBuffer sb = new StringBuffer(500);
        sb.append(strings[7]);
        sb.append(strings[2]);
        sb.append(record.getSequenceNumber());
        sb.append(strings[8]);

        String name = record.getLoggerName();
        sb.append(strings[3]);
        // A record with no logger name shows "<anonymous>", escaped like any other text.
        escape(sb, (name == null) ? strings[6] : name);
        sb.append(strings[8]);

        sb.append(strings[1]);

        Level level = record.getLevel();

        escape(sb, level.toString());
        sb.append(strings[8]);

        // Format the message string and its accompanying parameters.
        String message = formatMessage(record);
        sb.append(strings[0]);
        escape(sb, message);

        // The throwable's text, and then each stack frame as class.method, each go after a <br/>
        // in the message cell, with one more <br/> after the last frame.
        if (record.getThrown() != null) {
            Throwable t = record.getThrown();
            sb.append(strings[5]);
            escape(sb, ExceptionUtility.toStringSafely(t));
            StackTraceElement[] trace = t.getStackTrace();
            for (int j = 0; j < trace.length; j++) {
                StackTraceElement frame = trace[j];
                sb.append(strings[5]);
                escape(sb, frame.getClassName());
                sb.append('.');
                escape(sb, frame.getMethodName());
                // ':' and the line number are added only when the frame's line number is not
                // negative.
                if (frame.getLineNumber() >= 0) {
                    sb.append(strings[4]);
                    sb.append(frame.getLineNumber());
                }
            }
            sb.append(strings[5]);
        }
        sb.append(strings[8]);

        sb.append(strings[9]);

        return sb.toString();
    }

    /**
     * Order matters: it writes the html and head tags, the title "Log", the body and the table,
     * then the header cells Seq, Logger, Level, Message, which match the cell order in format.
     */
    public String getHead(Handler h) {
        StringBuffer sb = new StringBuffer();
        sb.append(strings[17]);
        sb.append(strings[15]);
        sb.append(strings[16]);
        sb.append(strings[23]);
        sb.append(strings[26]);
        sb.append(strings[18]);
        sb.append(strings[19]);
        sb.append(strings[25]);
        sb.append(strings[24]);
        sb.append(strings[22]);
        sb.append(strings[20]);
        sb.append(strings[21]);
        return sb.toString();
    }
    /**
     * Closes the table, body and html that getHead opened.
     */
    public String getTail(Handler h) {
        return strings[14];
    }
    private static char[] prepareChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length < 2) {
            chars[0] = (char)(':' ^ chars[0]);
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
                    mask = 31;
                    break;
                case 1:
                    mask = 50;
                    break;
                case 2:
                    mask = 24;
                    break;
                case 3:
                    mask = 47;
                    break;
                default:
                    mask = 58;
                    break;
            }
            buffer[pos] = (char)(c ^ mask);
        }
        return new String(chars).intern();
    }

    static {
        strings[0] = "<td class=\"message\">"; //$NON-NLS-1$
        strings[1] = "<td class=\"level\">"; //$NON-NLS-1$
        strings[2] = "<td class=\"seq\">"; //$NON-NLS-1$
        strings[3] = "<td class=\"logger\">"; //$NON-NLS-1$
        strings[4] = ":"; //$NON-NLS-1$
        strings[5] = "<br/>"; //$NON-NLS-1$
        strings[6] = "<anonymous>"; //$NON-NLS-1$
        strings[7] = "<tr>"; //$NON-NLS-1$
        strings[8] = "</td>"; //$NON-NLS-1$
        strings[9] = "</tr>\n"; //$NON-NLS-1$
        strings[10] = "<null>"; //$NON-NLS-1$
        strings[11] = "&amp;"; //$NON-NLS-1$
        strings[12] = "&gt;"; //$NON-NLS-1$
        strings[13] = "&lt;"; //$NON-NLS-1$
        strings[14] = "</table></body></html>\n"; //$NON-NLS-1$
        strings[15] = "<title>"; //$NON-NLS-1$
        strings[16] = "Log"; //$NON-NLS-1$
        strings[17] = "<html>\n<head>\n"; //$NON-NLS-1$
        strings[18] = "<table border=\"1\">\n"; //$NON-NLS-1$
        strings[19] = "<tr>"; //$NON-NLS-1$
        strings[20] = "<th>Message</th>"; //$NON-NLS-1$
        strings[21] = "</tr>\n"; //$NON-NLS-1$
        strings[22] = "<th>Level</th>"; //$NON-NLS-1$
        strings[23] = "</title>\n</head>\n"; //$NON-NLS-1$
        strings[24] = "<th>Logger</th>"; //$NON-NLS-1$
        strings[25] = "<th>Seq</th>"; //$NON-NLS-1$
        strings[26] = "<body>\n"; //$NON-NLS-1$
    }
}
