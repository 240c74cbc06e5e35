package com.lanvotro.common.util;

/**
 * Miscellaneous static helpers.
 */
public final class Utility {

    private Utility() {
    }

    /**
     * Returns true if both are null or if they are equal.
     */
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
