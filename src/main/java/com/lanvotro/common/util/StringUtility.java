package com.lanvotro.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Small static helpers for strings and stack traces.
 *
 * This class is used while LanvotroProperties initialises: its static
 * initialisation must use JDK classes only.
 */
public final class StringUtility {

    /** The line separator that traces are joined with. */
    public static final String nl = System.getProperty("line.separator", "\n");

    /** Frames of reflection plumbing, never shown to a user. */
    private static final String[] REFLECTION_PREFIXES = {
        "sun.reflect.", "jdk.internal.reflect.", "java.lang.reflect."
    };

    /** Frames of this product's own runtime. */
    private static final String PRODUCT_PREFIX = "com.lanvotro.";

    private StringUtility() {
    }

    /**
     * Returns true if the string is null or has no characters.
     */
    public static boolean nullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Returns the string trimmed, or null for null.
     */
    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    /**
     * Returns the elements of the collection as a String array.
     */
    public static String[] strings(Collection c) {
        return (String[]) c.toArray(new String[c.size()]);
    }

    public static String cat(String a, String b) {
        return new StringBuffer(a.length() + b.length()).append(a).append(b).toString();
    }

    public static String cat(String a, char c, String b) {
        return new StringBuffer(a.length() + b.length() + 1).append(a).append(c).append(b).toString();
    }

    /**
     * Joins the strings with the separator between each two.
     */
    public static String join(String[] parts, char separator) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                buf.append(separator);
            }
            buf.append(parts[i]);
        }
        return buf.toString();
    }

    /**
     * Splits the string at each occurrence of the separator (taken
     * literally). Empty parts are kept; an empty string gives no parts.
     */
    public static String[] split(String s, char separator) {
        return split(s, String.valueOf(separator));
    }

    /**
     * Splits the string at each occurrence of the separator (taken
     * literally, not as a regular expression). Empty parts are kept;
     * an empty string gives no parts.
     */
    public static String[] split(String s, String separator) {
        if (s.length() == 0) {
            return new String[0];
        }
        List parts = new ArrayList();
        int start = 0;
        int end;
        while ((end = s.indexOf(separator, start)) >= 0) {
            parts.add(s.substring(start, end));
            start = end + separator.length();
        }
        parts.add(s.substring(start));
        return strings(parts);
    }

    /**
     * Returns true if the frame is worth showing to a user: it is not
     * reflection plumbing and, unless keepProductFrames is true, not
     * part of this product's own runtime.
     */
    public static boolean keepTrace(StackTraceElement element, boolean keepProductFrames) {
        String className = element.getClassName();
        for (int i = 0; i < REFLECTION_PREFIXES.length; i++) {
            if (className.startsWith(REFLECTION_PREFIXES[i])) {
                return false;
            }
        }
        return keepProductFrames || !className.startsWith(PRODUCT_PREFIX);
    }

    /**
     * Returns the frames of the throwable (not of its causes) that
     * keepTrace keeps.
     */
    public static StackTraceElement[] cleanStackTraceAsArray(Throwable thrown, boolean keepProductFrames) {
        StackTraceElement[] trace = thrown.getStackTrace();
        List kept = new ArrayList(trace.length);
        for (int i = 0; i < trace.length; i++) {
            if (keepTrace(trace[i], keepProductFrames)) {
                kept.add(trace[i]);
            }
        }
        return (StackTraceElement[]) kept.toArray(new StackTraceElement[kept.size()]);
    }

    /**
     * Returns the frames of the throwable that keepTrace keeps, one per line,
     * without a header and without causes.
     */
    public static String cleanTrace(Throwable thrown) {
        StackTraceElement[] trace = cleanStackTraceAsArray(thrown, false);
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < trace.length; i++) {
            if (i > 0) {
                buf.append(nl);
            }
            buf.append(trace[i]);
        }
        return buf.toString();
    }
}
