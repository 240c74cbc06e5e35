/*
 * Times named processes in milliseconds when LanvotroProperties.DUMP_TIMES is on, and logs the
 * totals. When it is off, the static factories return null, and the static null-tolerant helpers
 * (start, stop, log, logAndReset) let callers skip null checks. A timer runs cycles of start(),
 * any number of markProcess steps, then stop(), building up total time, min, max and a cycle
 * count. log() writes those figures to Diagnostics keys and to the "timer" logger, and recurses
 * into child timers made by createSubProcess under the name "parent:child". A static map, shared
 * by all callers, caches timers by name so separate code can reach the same timer through get().
 */
package com.lanvotro.common.logging;

import com.lanvotro.common.diagnostics.Diagnostics;
import com.lanvotro.common.types.ClassName;
import com.lanvotro.common.util.LanvotroProperties;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

public class AgProcessTimer {
    /**
     * Message prefixes that the message builders below start from; they are assigned in the static
     * initializer at the end of the class.
     */
    public static final String MSG_START;
    public static final String MSG_END;
    public static final String MSG_NET;
    public static final String MSG_MARK;

    /**
     * Every log line from every timer goes to the diagnostic logger that LanvotroLogger returns
     * for the name "timer".
     */
    public static final Logger getLogger() {
        return LanvotroLogger.getDiagnosticLogger(strings[2]);
    }

    private long startTime;
    /**
     * max and min hold whole-cycle durations in ms; min starts at Integer.MAX_VALUE so that the
     * first stop() always replaces it, and reset() restores both starting values.
     */
    private int max;
    private int min = Integer.MAX_VALUE;
    private long endTime;
    /**
     * Sum of the net times of completed cycles only; an interval still running is not included
     * until stop().
     */
    private long accumulatedTime;
    private int cycles;
    private String nameOfProcess;
    /** Returns the nameOfProcess.
     * @return String
     */
    public String getNameOfProcess() {
        return nameOfProcess;
    }

    private boolean started = false;

    /**
     * Returns the cycles.
     * @return int
     */
    public int getCycles() {
        return cycles;
    }

    /**
     * Fixed labels, assigned in the static initializer below.
     */
    public static final String REFRESH_EVERYTHING;
    public static final String SHOWING_FACTORIES;
    public static final String LAUNCHING;
    public static final String RELOAD_AFTER_AGITATE;
    public static final String EXPAND_PKG;
    public static final String EXPAND_CLASS;
    public static final String OPENING_FAC_ASSIGNMENT;
    public static final String LOADING_PROJECT;
    public static final String LOADING_CLASS;
    public static final String LOADING_PKG;
    public static final String INSTRUMENTATION;
    public static final String INSTR_CHECK;
    public static final String INSTR_PROCESS;
    public static final String CLASSLOADING;

    private int stepNum;

    /**
     * Static cache keyed by nameOfProcess, filled through cache() and get(); entries stay until
     * removeFromCache, and reset() does not clear them.
     */
    private static final Map nameToTimer = new HashMap();



    /**
     * Returns null when DUMP_TIMES is false, so the result should go through the static
     * null-tolerant helpers; the new timer is not put in the cache.
     */
    public static AgProcessTimer create(String name, boolean showStartAndEnd) {
        if (LanvotroProperties.DUMP_TIMES) {
            return new AgProcessTimer(name, showStartAndEnd);
        }
        else {
            return null;
        }
    }

    /**
     * On a cache miss it creates and caches a timer; on a hit the cached timer is returned
     * unchanged, so showStartAndEnd only counts for the call that made it.
     */
    public static AgProcessTimer get(String name, boolean showStartAndEnd) {
        if (LanvotroProperties.DUMP_TIMES) {
            AgProcessTimer timer = (AgProcessTimer)nameToTimer.get(name);
            if (timer == null) {
                timer = create(name, showStartAndEnd);
                cache(timer);
            }
            return timer;
        }
        else {
            return null;
        }
    }

    private AgProcessTimer(String name, boolean showStartAndEnd) {
        this.showStartAndEnd = showStartAndEnd;
        stepNum = 0;
        this.nameOfProcess = name;
    }
    private  boolean showStartAndEnd;

    private Map subProcesses = new HashMap();

    /**
     * Leaves nameOfProcess null until start(String) sets it, and is built whatever DUMP_TIMES
     * says.
     */
    public AgProcessTimer(boolean showStartAndEnd) {
        this.showStartAndEnd = showStartAndEnd;
        stepNum = 0;
    }

    /**
     * stepTime is set to the same instant as startTime so that the first markProcess measures from
     * the start; calling start again without stop restarts the clock and drops the running
     * interval.
     */
    public AgProcessTimer start() {
        started = true;
        startTime = System.currentTimeMillis();
        stepTime = startTime;
        endTime = System.currentTimeMillis();
        if (showStartAndEnd && LanvotroProperties.DUMP_TIMES) {
            getLogger().info(getStartMessage());
        }
        return this;
    }
    public static void start(AgProcessTimer timer) {
        if (timer != null) {
            timer.start();
        }
    }
    public static void stop(AgProcessTimer timer) {
        if (timer != null) {
            timer.stop();
        }
    }
    public static void log(AgProcessTimer timer) {
        if (timer != null) {
            timer.log();
        }
    }
    
    public static void cache(AgProcessTimer timer) {
        if (timer != null) {
            nameToTimer.put(timer.nameOfProcess, timer);
        }
    }
    
    public void cache() {
        cache(this);
    }
    
    public static void removeFromCache(AgProcessTimer timer) {
        if (timer != null) {
            nameToTimer.remove(timer.nameOfProcess);
        }
    }

    public void removeFromCache() {
        removeFromCache(this);
    }

    /**
     * If the timer is already running, the name is logged as a step; otherwise the timer is
     * renamed to it and started.
     */
    public void start(String name) {
        if (started) {
            markProcess(name);
        } else {
            nameOfProcess = name;
            start();

        }

    }

    /**
     * The key joins parent and child with ':', e.g. "Loading project" and "Foo" give "Loading
     * project:Foo"; asking again for the same name returns the same child, which inherits
     * showStartAndEnd, is not started here and lives only in this timer's map.
     */
    public AgProcessTimer createSubProcess(String name) {
        String key = nameOfProcess + ":" + name; //$NON-NLS-1$
        AgProcessTimer timer = (AgProcessTimer)subProcesses.get(key);
        if (timer == null) {
            timer = new AgProcessTimer(key, showStartAndEnd);
            subProcesses.put(key, timer);
        }
        return timer;
    }
    private long stepTime;
    /**
     * A step that comes before start() still counts, after a warning, and is timed from whatever
     * stepTime holds; stepNum goes up even when DUMP_TIMES is off.
     */
    public void markProcess(String step) {
        if (!started && LanvotroProperties.DUMP_TIMES) {
            getLogger().info(strings[3] + step);
        }
        stepNum++;
        if (LanvotroProperties.DUMP_TIMES) {
            long currentTime = System.currentTimeMillis();
            // Time since the previous mark or since start: start at 1000, a mark at 1250 gives
            // 250, a next mark at 1400 gives 150.
            long stepDuration = currentTime - stepTime;
            getLogger().info(getMarkMessage(step, stepDuration));
            stepTime = currentTime;
        }
    }

    /**
     * Builds e.g. "Mark #3: parse of Loading project took 150 ms".
     */
    private String getMarkMessage(String step, long time) {
        StringBuffer sb = new StringBuffer(MSG_MARK);
        sb.append(" #"); //$NON-NLS-1$
        sb.append(stepNum);
        sb.append(strings[16]);
        sb.append(step);
        sb.append(strings[15]);
        sb.append(nameOfProcess);
        sb.append(strings[14]);
        sb.append(time);
        sb.append(strings[1]);
        return sb.toString();
    }

    /**
     * Does nothing unless running, so a second stop is not counted twice; two runs of 40 and 60 ms
     * give accumulatedTime 100, min 40, max 60, cycles 2.
     */
    public AgProcessTimer stop() {
        if (started) {
            endTime = System.currentTimeMillis();
            // A cycle's length is cast to int before it is added and compared.
            int netTime = (int)(endTime - startTime);
            accumulatedTime += netTime;
            min =  Math.min(netTime, min);
            max =  Math.max(netTime, max);
            if (LanvotroProperties.DUMP_TIMES && showStartAndEnd) {
                getLogger().info(getEndMessage());
            }
            started = false;
            cycles++;
        }
        return this;
    }

    /**
     * Diagnostics are written whatever DUMP_TIMES says; the log lines appear only when the total
     * reaches DUMP_TIMES_THRESHOLD, and then each child is logged in turn.
     */
    public void log() {
        logDiagnostics();
        if (LanvotroProperties.DUMP_TIMES) {
            if (accumulatedTime >= LanvotroProperties.DUMP_TIMES_THRESHOLD) {
                getLogger().info(getNetMessage());
                if (!subProcesses.isEmpty()) {
                    long subProcessTotal = 0;
                    for (Iterator iter = subProcesses.values().iterator(); iter.hasNext();) {
                        AgProcessTimer timer = (AgProcessTimer)iter.next();
                        // Every child's total goes into the subtotal, even when that child is
                        // below the threshold and writes no line of its own.
                        subProcessTotal += timer.getNetTime();
                        timer.log();

                    }
                    getLogger().info(getSubtotalMessage(subProcessTotal));
                }

            }
        }
    }

    private void logDiagnostics() {
        // Timers with under 10 ms in total publish no diagnostics, and neither do their children,
        // since the recursion sits inside this block.
        if (accumulatedTime >= 10) {
            // diagnostics assume that a timer has a name like
            // <process>:<class name>

            String name = nameOfProcess;
            // Char code 58 is ':', the separator that createSubProcess inserts; only a ':' after
            // the first character splits the name. "Loading project:com.x.Foo" gives the name
            // "Loading project" and the class com.x.Foo, while "A:B:C" gives "A" and "B:C".
            int i = nameOfProcess == null ? -1 : nameOfProcess.indexOf(58);
            ClassName className;
            if (i > 0) {
                name = nameOfProcess.substring(0, i);
                try {
                    className = ClassName.get(nameOfProcess.substring(i + 1));

                }
                catch (IllegalArgumentException ignore) {
                    className = ClassName.get(strings[11]);
                }
            } else {
                className = ClassName.get(strings[11]);
            }
            // Writes the key "timer.<name>.total"; min, max and average keys follow only for more
            // than one cycle, since one cycle makes them all equal to the total.
            Diagnostics.getKey(strings[9]
                + name + strings[8],
                               className).set(accumulatedTime);
            if (cycles > 1) {
                double averageTime = (double)accumulatedTime /
                    (double)cycles;
                Diagnostics.getKey(strings[9]
                    + name + strings[13],
                                   className).set(min);
                Diagnostics.getKey(strings[9]
                    + name + strings[10],
                                   className).set(max);
                Diagnostics.getKey(strings[9]
                    + name + strings[12],
                                   className).set(averageTime);
            }
            if (!subProcesses.isEmpty()) {
                for (Iterator iter = subProcesses.values().iterator(); iter.hasNext();) {
                    AgProcessTimer timer = (AgProcessTimer)iter.next();
                    timer.logDiagnostics();
                }
            }

        }
    }

    /**
     * log() runs before reset() so that the figures are written before they are cleared.
     */
    public static void logAndReset(AgProcessTimer timer) {
        if (timer != null) {
            timer.log();
            timer.reset();
        }
    }
    /**
     * reset this process and its sub-processes to 0
     */
    public void reset() {
        this.startTime = 0;
        this.endTime = 0;
        this.accumulatedTime = 0;

        cycles = 0;
        min = Integer.MAX_VALUE;
        max = 0;

        started = false;

        this.stepNum = 0;
        stepTime = 0;
        for (Iterator iter = subProcesses.values().iterator(); iter.hasNext();) {
            ((AgProcessTimer)iter.next()).reset();
        }
    }

    public void stopAndLog() {
        stop();
        log();
    }

    public long getNetTime() {
        return this.accumulatedTime;
    }

    /**
     * Formats with the default locale's FULL time style; if formatting throws anything, the raw
     * millisecond count is used instead.
     */
    private String getEndTime() {
        String time = ""; //$NON-NLS-1$
        try {
            time = DateFormat.getTimeInstance(DateFormat.FULL).format(new Date(endTime)).toString();
        }
        catch (Exception e) {
            time = "" + endTime; //$NON-NLS-1$
        }
        return time;
    }
    private String getStartTime() {
        String time = ""; //$NON-NLS-1$
        try {
            time = DateFormat.getTimeInstance(DateFormat.FULL).format(new Date(startTime)).toString();
        }
        catch (Exception e) {
            time = "" + startTime; //$NON-NLS-1$
        }
        return time;
    }
    private String getEndMessage() {
        StringBuffer sb = new StringBuffer(MSG_END);
        sb.append(nameOfProcess);
        sb.append(" "); //$NON-NLS-1$
        sb.append(getEndTime());
        return sb.toString();
    }
    private String getStartMessage() {
        StringBuffer sb = new StringBuffer(MSG_START);
        sb.append(nameOfProcess);
        sb.append(" "); //$NON-NLS-1$
        sb.append(getStartTime());
        return sb.toString();
    }
    /**
     * Builds e.g. "Total time for X 100 ms over 2 cycles, min 40 ms, max 60 ms, average 50.0"; the
     * part from "over" on is added only for more than one cycle.
     */
    private String getNetMessage() {
        StringBuffer sb = new StringBuffer(MSG_NET);
        sb.append(nameOfProcess);
        sb.append(" "); //$NON-NLS-1$
        sb.append(getNetTime());
        sb.append(strings[1]);
        if (cycles > 1) {
            double averageTime = (double)accumulatedTime /
                (double)cycles;

            sb.append(strings[6]);
            sb.append(cycles);
            sb.append(strings[7]);
            sb.append(min);

            sb.append(strings[4]);
            sb.append(max);
            sb.append(strings[5]);
            sb.append(averageTime);
        }
        return sb.toString();
    }

    /**
     * Builds e.g. "Total time for X subprocesses 80 ms" from the sum that log() collected over the
     * children.
     */
    private String getSubtotalMessage(long subProcessTotal) {
        StringBuffer sb = new StringBuffer(MSG_NET);
        sb.append(nameOfProcess);
        sb.append(strings[0]);
        sb.append(subProcessTotal);
        sb.append(strings[1]);
        return sb.toString();
    }
    private static char[] prepareChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length < 2) {
            chars[0] = (char)('I' ^ chars[0]);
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
                    mask = 35;
                    break;
                case 1:
                    mask = 9;
                    break;
                case 2:
                    mask = 44;
                    break;
                case 3:
                    mask = 7;
                    break;
                default:
                    mask = 73;
                    break;
            }
            buffer[pos] = (char)(c ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Fragments picked by index in the message builders and in getLogger. The array is declared
     * before the static block, and static initializers run in text order, so it exists before the
     * block fills it.
     */
    private static String[] strings = new String[17];
    static {
        CLASSLOADING = "Class loading"; //$NON-NLS-1$
        MSG_MARK = "Mark"; //$NON-NLS-1$
        EXPAND_CLASS = "Expanding class"; //$NON-NLS-1$
        REFRESH_EVERYTHING = "Refreshing everything"; //$NON-NLS-1$
        INSTR_PROCESS = "Instrumenting classes"; //$NON-NLS-1$
        OPENING_FAC_ASSIGNMENT = "Opening factory assignment"; //$NON-NLS-1$
        MSG_NET = "Total time for "; //$NON-NLS-1$
        MSG_END = "Finished "; //$NON-NLS-1$
        LOADING_PROJECT = "Loading project"; //$NON-NLS-1$
        LOADING_CLASS = "Loading class"; //$NON-NLS-1$
        INSTRUMENTATION = "Instrumentation"; //$NON-NLS-1$
        LOADING_PKG = "Loading package"; //$NON-NLS-1$
        MSG_START = "Started "; //$NON-NLS-1$
        INSTR_CHECK = "Instrumentation check"; //$NON-NLS-1$
        SHOWING_FACTORIES = "Showing factories"; //$NON-NLS-1$
        LAUNCHING = "Launching"; //$NON-NLS-1$
        EXPAND_PKG = "Expanding package"; //$NON-NLS-1$
        RELOAD_AFTER_AGITATE = "Reloading after agitation"; //$NON-NLS-1$
        strings[0] = " subprocesses "; //$NON-NLS-1$
        strings[1] = " ms"; //$NON-NLS-1$
        strings[2] = "timer"; //$NON-NLS-1$
        strings[3] = "Marking a step of a timer that was not started: "; //$NON-NLS-1$
        strings[4] = " ms, max "; //$NON-NLS-1$
        strings[5] = " ms, average "; //$NON-NLS-1$
        strings[6] = " over "; //$NON-NLS-1$
        strings[7] = " cycles, min "; //$NON-NLS-1$
        strings[8] = ".total"; //$NON-NLS-1$
        strings[9] = "timer."; //$NON-NLS-1$
        strings[10] = ".max"; //$NON-NLS-1$
        strings[11] = "Unknown"; //$NON-NLS-1$
        strings[12] = ".average"; //$NON-NLS-1$
        strings[13] = ".min"; //$NON-NLS-1$
        strings[14] = " took "; //$NON-NLS-1$
        strings[15] = " of "; //$NON-NLS-1$
        strings[16] = ": "; //$NON-NLS-1$

    }
}
