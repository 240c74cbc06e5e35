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
    private static String[] strings = new String[27];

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

    public String format(LogRecord record) {
        StringBuffer sb = new StringBuffer(500);
        sb.append(strings[7]);
        sb.append(strings[2]);
        sb.append(record.getSequenceNumber());
        sb.append(strings[8]);

        String name = record.getLoggerName();
        sb.append(strings[3]);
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

        if (record.getThrown() != null) {
            Throwable t = record.getThrown();
            escape(sb, ExceptionUtility.toStringSafely(t));
            StackTraceElement[] trace = t.getStackTrace();
            for (int j = 0; j < trace.length; j++) {
                StackTraceElement frame = trace[j];
                escape(sb, frame.getClassName());
                sb.append('.');
                escape(sb, frame.getMethodName());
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
        strings[0] = decode(prepareChars("")); //$NON-NLS-1$
        strings[1] = decode(prepareChars("")); //$NON-NLS-1$
        strings[2] = decode(prepareChars("")); //$NON-NLS-1$
        strings[3] = decode(prepareChars("")); //$NON-NLS-1$
        strings[4] = decode(prepareChars("")); //$NON-NLS-1$
        strings[5] = decode(prepareChars("")); //$NON-NLS-1$
        strings[6] = decode(prepareChars("")); //$NON-NLS-1$
        strings[7] = decode(prepareChars("")); //$NON-NLS-1$
        strings[8] = decode(prepareChars("")); //$NON-NLS-1$
        strings[9] = decode(prepareChars("")); //$NON-NLS-1$
        strings[10] = decode(prepareChars("")); //$NON-NLS-1$
        strings[11] = decode(prepareChars("")); //$NON-NLS-1$
        strings[12] = decode(prepareChars("")); //$NON-NLS-1$
        strings[13] = decode(prepareChars("")); //$NON-NLS-1$
        strings[14] = decode(prepareChars("")); //$NON-NLS-1$
        strings[15] = decode(prepareChars("")); //$NON-NLS-1$
        strings[16] = decode(prepareChars("")); //$NON-NLS-1$
        strings[17] = decode(prepareChars("")); //$NON-NLS-1$
        strings[18] = decode(prepareChars("")); //$NON-NLS-1$
        strings[19] = decode(prepareChars("")); //$NON-NLS-1$
        strings[20] = decode(prepareChars("")); //$NON-NLS-1$
        strings[21] = decode(prepareChars("")); //$NON-NLS-1$
        strings[22] = decode(prepareChars("")); //$NON-NLS-1$
        strings[23] = decode(prepareChars("")); //$NON-NLS-1$
        strings[24] = decode(prepareChars("")); //$NON-NLS-1$
        strings[25] = decode(prepareChars("")); //$NON-NLS-1$
        strings[26] = decode(prepareChars("")); //$NON-NLS-1$
    }
}
