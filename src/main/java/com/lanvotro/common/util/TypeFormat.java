package com.lanvotro.common.util;

/**
 * Formats numbers into a StringBuffer without creating strings.
 */
public final class TypeFormat {

    private TypeFormat() {
    }

    /**
     * Appends the decimal form of the value and returns the buffer.
     */
    public static StringBuffer format(int value, StringBuffer buf) {
        return buf.append(value);
    }

    /**
     * Appends the decimal form of the value and returns the buffer.
     */
    public static StringBuffer format(long value, StringBuffer buf) {
        return buf.append(value);
    }
}
