package com.lanvotro.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds up the time spent under a name (for instance per kind of permission
 * checked). Timers of one name may nest within a thread; only the outer
 * one counts.
 *
 * These methods never log, throw or check permissions.
 */
public final class UserTimer {

    /** Per thread: name -> long[] {nesting depth, start time in ns}. */
    private static final ThreadLocal running = new ThreadLocal();

    /** name -> Long total time in ns. */
    private static final Map totals = new HashMap();

    private UserTimer() {
    }

    public static void start(String name) {
        Map map = (Map) running.get();
        if (map == null) {
            map = new HashMap();
            running.set(map);
        }
        long[] state = (long[]) map.get(name);
        if (state == null) {
            state = new long[2];
            map.put(name, state);
        }
        if (state[0]++ == 0) {
            state[1] = System.nanoTime();
        }
    }

    public static void stop(String name) {
        Map map = (Map) running.get();
        long[] state = map == null ? null : (long[]) map.get(name);
        if (state == null || state[0] == 0) {
            return;
        }
        if (--state[0] == 0) {
            long elapsed = System.nanoTime() - state[1];
            synchronized (totals) {
                Long total = (Long) totals.get(name);
                totals.put(name, new Long(total == null ? elapsed : total.longValue() + elapsed));
            }
        }
    }
}
