package com.lanvotro.common.util;

/**
 * The version of this product, as the build writes it into the jar
 * manifest (Implementation-Version).
 */
public final class Version {

    /** Shown when the classes do not come from a jar with a version. */
    private static final String UNKNOWN = "unknown";

    private static Version instance;

    private final String fullNumber;

    private Version(String fullNumber) {
        this.fullNumber = fullNumber;
    }

    public static synchronized Version getInstance() {
        if (instance == null) {
            Package pkg = Version.class.getPackage();
            String number = pkg == null ? null : pkg.getImplementationVersion();
            instance = new Version(number == null || number.length() == 0 ? UNKNOWN : number);
        }
        return instance;
    }

    /**
     * Returns the full version number, e.g. 1.2.0.
     */
    public String getFullNumber() {
        return fullNumber;
    }

    public String toString() {
        return fullNumber;
    }
}
