/*
 * Checks which extra IBM JVM arguments getIBMJavaArgsFromArray picks for a Java version string: a
 * fixed row for 1.4 and for 1.5, row 4 of JDK_ARGS for later versions, and an empty array
 * otherwise.
 */
package com.lanvotro.common.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class IBMJVMArgsTest {

    @Test
    public void argsForJdk14And15() {
        assertArrayEquals(new String[] {"-Xj9"}, IBMJVMArgs.getIBMJavaArgsFromArray("1.4.2"));
        assertArrayEquals(new String[] {"-Xquickstart"}, IBMJVMArgs.getIBMJavaArgsFromArray("1.5.0"));
    }

    @Test
    public void laterAndUnreadableVersions() {
        // later versions get the newest arguments
        assertArrayEquals(IBMJVMArgs.JDK_ARGS[4], IBMJVMArgs.getIBMJavaArgsFromArray("1.6.0"));
        // Each of these inputs gives an empty array rather than null: a version below 1.4, null, a
        // number without the "1." prefix, a non-digit minor part, and 1.0.
        String[] none = new String[0];
        assertArrayEquals(none, IBMJVMArgs.getIBMJavaArgsFromArray("1.3"));
        assertArrayEquals(none, IBMJVMArgs.getIBMJavaArgsFromArray(null));
        assertArrayEquals(none, IBMJVMArgs.getIBMJavaArgsFromArray("15"));
        assertArrayEquals(none, IBMJVMArgs.getIBMJavaArgsFromArray("1.x"));
        assertArrayEquals(none, IBMJVMArgs.getIBMJavaArgsFromArray("1.0"));
        // A bare "1." with no minor digit is expected to give the first row instead.
        assertArrayEquals(IBMJVMArgs.JDK_ARGS[0], IBMJVMArgs.getIBMJavaArgsFromArray("1."));
    }
}
