/*
 * Checks how LanvotroProperties reads JVM properties. It takes its values once, when the class
 * loads, so the test values are set in a static block before any test touches the class. The tests
 * cover string, boolean and int lookups with defaults, OS and Java version checks, finding the
 * java executable, and overriding the user home.
 */
package com.lanvotro.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LanvotroPropertiesTest {
    static {
        // LanvotroProperties keeps the properties it finds when it loads
        System.setProperty("lanvotro.test.word", "hello");
        System.setProperty("lanvotro.test.true", "true");
        System.setProperty("lanvotro.test.on", "on");
        System.setProperty("lanvotro.test.yes", "yes");
        System.setProperty("lanvotro.test.one", "1");
        System.setProperty("lanvotro.test.no", "no");
        System.setProperty("lanvotro.test.int", "42");
        System.setProperty("lanvotro.test.notint", "4x2");
        // Read back as USER_HOME in the last test.
        System.setProperty("lanvotro.user.home", "/lanvotro/home");
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsPropertiesGivenWithD() {
        assertEquals("hello", LanvotroProperties.get("lanvotro.test.word"));
        assertTrue(LanvotroProperties.getBoolean("lanvotro.test.true"));
        assertEquals(42, LanvotroProperties.getInt("lanvotro.test.int", 7));
    }

    @Test
    public void propertiesSetAfterLoadingAreNotSeen() {
        // Forces the class to load first, so the property below is set afterwards.
        LanvotroProperties.get("lanvotro.test.word");
        System.setProperty("lanvotro.test.late", "late");
        assertNull(LanvotroProperties.get("lanvotro.test.late"));
        // A missing key gives the default passed in.
        assertEquals("dflt", LanvotroProperties.get("lanvotro.test.late", "dflt"));
    }

    @Test
    public void getBooleanAcceptsOnlyItsTrueWords() {
        // Besides "true", the words "on", "yes" and "1" count as true, while "no" and a missing
        // key give false.
        assertTrue(LanvotroProperties.getBoolean("lanvotro.test.on"));
        assertTrue(LanvotroProperties.getBoolean("lanvotro.test.yes"));
        assertTrue(LanvotroProperties.getBoolean("lanvotro.test.one"));
        assertFalse(LanvotroProperties.getBoolean("lanvotro.test.no"));
        assertFalse(LanvotroProperties.getBoolean("lanvotro.test.missing"));
    }

    @Test
    public void getIntFallsBackToTheDefault() {
        // "4x2" does not parse as an int, so the default 7 comes back, just as for a missing key.
        assertEquals(7, LanvotroProperties.getInt("lanvotro.test.notint", 7));
        assertEquals(7, LanvotroProperties.getInt("lanvotro.test.missing", 7));
    }

    @Test
    public void tellsTheOperatingSystem() {
        String os = System.getProperty("os.name").toLowerCase();
        assertEquals(os.startsWith("windows"), LanvotroProperties.isWindows());
        assertEquals(os.startsWith("linux"), LanvotroProperties.isLinux());
    }

    @Test
    public void comparesTheJavaVersion() {
        // The major version is the first number, so 17.0.2 gives 17 and 1.8.0_292 gives 1.
        int major = Integer.parseInt(System.getProperty("java.version").split("[._-]")[0]);
        assertTrue(LanvotroProperties.javaVersion(1, 5, 0));
        assertTrue(LanvotroProperties.javaVersion(major, 0, 0));
        // A minor version of 999 is above any real release of the same major.
        assertFalse(LanvotroProperties.javaVersion(major, 999, 0));
        assertFalse(LanvotroProperties.javaVersion(major + 1, 0, 0));
    }

    @Test
    public void comparesAnEarlyAccessJavaVersion() throws Exception {
        String version = System.getProperty("java.version");
        System.setProperty("java.version", "21-ea");
        try {
            // a class loaded anew reads the version string when it loads
            ClassLoader fresh = new URLClassLoader(new URL[] {
                    LanvotroProperties.class.getProtectionDomain().getCodeSource().getLocation()}, null);
            Method check = fresh.loadClass(LanvotroProperties.class.getName())
                    .getMethod("javaVersion", int.class, int.class, int.class);
            // "21-ea" is read as 21.0, which is at least 17.0.21 and 21.0.0 but below 21.1.0.
            assertEquals(Boolean.TRUE, check.invoke(null, 17, 0, 21));
            assertEquals(Boolean.TRUE, check.invoke(null, 21, 0, 0));
            assertEquals(Boolean.FALSE, check.invoke(null, 21, 1, 0));
        } finally {
            // Restored in finally so other tests see the real version.
            System.setProperty("java.version", version);
        }
    }

    @Test
    public void locatesTheRunningJava() throws Exception {
        File java = new File(LanvotroProperties.locateJava());
        assertTrue(java.isFile());
        // The running java is found under java.home/bin and returned as a canonical path.
        assertEquals(new File(System.getProperty("java.home"), "bin/java").getCanonicalPath(), java.getPath());
    }

    @Test
    public void locateJavaLooksUnderJreAndQuotesSpaces() throws Exception {
        File home = tmp.newFolder("my jdk");
        // With no executable under the given home, the bare word java comes back.
        assertEquals("java", LanvotroProperties.locateJava(home));
        File exe = new File(home, "jre/bin/java");
        exe.getParentFile().mkdirs();
        exe.createNewFile();
        // A match under jre/bin comes back in double quotes; here the path contains a space.
        assertEquals('"' + exe.getCanonicalPath() + '"', LanvotroProperties.locateJava(home));
    }

    @Test
    public void userHomeCanBeOverridden() {
        assertEquals(new File("/lanvotro/home"), LanvotroProperties.USER_HOME);
    }
}
