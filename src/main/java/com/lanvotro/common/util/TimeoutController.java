package com.lanvotro.common.util;

/**
 * Pauses the timeout clock of the current thread while work that should
 * not count against a timeout runs (such as a permission check).
 *
 * Calls nest: stopTime returns the state to give back to resumeTime.
 * These methods never log, throw or check permissions.
 */
public final class TimeoutController {

    /** How many stopTime calls of this thread are not yet resumed. */
    private static final ThreadLocal stopCount = new ThreadLocal();

    private TimeoutController() {
    }

    /**
     * Stops the clock of the current thread.
     *
     * @param reason why the clock is stopped
     * @return the state to pass to resumeTime
     */
    public static int stopTime(String reason) {
        int old = getStopCount();
        stopCount.set(new Integer(old + 1));
        return old;
    }

    /**
     * Restores the clock to the state that stopTime returned.
     */
    public static void resumeTime(int oldState) {
        stopCount.set(new Integer(oldState));
    }

    private static int getStopCount() {
        Integer count = (Integer) stopCount.get();
        return count == null ? 0 : count.intValue();
    }
}
