package com.lanvotro.common.util;

/**
 * Checks that are always on (unlike the assert statement): a failed check
 * throws an AssertionError with the given message.
 */
public final class Assertions {

    private Assertions() {
    }

    public static void assertNotNull(String message, Object value) {
        if (value == null) {
            throw new AssertionError(message);
        }
    }

    public static void assertEquals(String message, int expected, int actual) {
        if (expected != actual) {
            throw new AssertionError(message + " (expected " + expected + ", was " + actual + ")");
        }
    }
}
