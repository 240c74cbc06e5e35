package com.lanvotro.common.util;

/**
 * Escapes characters that cannot be written as they are in XML.
 */
public final class StringEscape {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private StringEscape() {
    }

    /**
     * Returns the string unchanged but for characters that are not legal in
     * XML or not defined in Unicode, which become \\uXXXX.
     */
    public static String encodeUndefinedUnicodeChar(String s) {
        if (s == null) {
            return null;
        }
        int i = 0;
        int n = s.length();
        while (i < n && isValidXmlCharset(s.charAt(i))) {
            i++;
        }
        if (i == n) {
            return s;
        }
        StringBuffer buf = new StringBuffer(n + 16);
        buf.append(s.substring(0, i));
        for (; i < n; i++) {
            encodeUndefinedUnicodeChar(buf, s.charAt(i), false);
        }
        return buf.toString();
    }

    /**
     * Appends the character to the buffer, or its \\uXXXX escape if it is
     * not legal in XML or not defined in Unicode (or, when escapeNonAscii is
     * true, if it is not ASCII).
     */
    public static void encodeUndefinedUnicodeChar(StringBuffer buf, char c, boolean escapeNonAscii) {
        if (isValidXmlCharset(c) && !(escapeNonAscii && c > 0x7F)) {
            buf.append(c);
        } else {
            buf.append('\\').append('u')
                .append(HEX[(c >> 12) & 0xF]).append(HEX[(c >> 8) & 0xF])
                .append(HEX[(c >> 4) & 0xF]).append(HEX[c & 0xF]);
        }
    }

    /**
     * Returns true if the character may appear in an XML 1.0 document and
     * is defined in Unicode. Surrogate halves pass, so that pairs do.
     */
    public static boolean isValidXmlCharset(char c) {
        if (c < 0x20) {
            return c == 0x9 || c == 0xA || c == 0xD;
        }
        if (c > 0xFFFD) {
            return false;
        }
        return (c >= 0xD800 && c <= 0xDFFF) || Character.isDefined(c);
    }
}
