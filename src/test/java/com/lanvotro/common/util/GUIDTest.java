/*
 * Checks two ways of getting a GUID: a fresh one from the constructor, and one remembered per key
 * by fromRegistry. The user preferences root is pointed at a temporary folder for the whole class.
 */
package com.lanvotro.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GUIDTest {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    @BeforeClass
    public static void preferencesInTempFolder() {
        // Runs once before any test, so every lookup in the class sees the temporary root.
        System.setProperty("java.util.prefs.userRoot", home.getRoot().getPath());
    }

    @Test
    public void newGuidIs32HexCharactersAndNewEachTime() {
        String a = new GUID(null).toString();
        // The value must be 32 uppercase hex digits, which is 128 bits with no dashes.
        assertTrue(a, a.matches("[0-9A-F]{32}"));
        assertFalse(a.equals(new GUID(null).toString()));
    }

    @Test
    public void fromRegistryRemembersTheGuidOfAKey() {
        String first = GUID.fromRegistry("test.key").toString();
        assertTrue(first, first.matches("[0-9A-F]{32}"));
        // A second lookup with the same key must give back the stored value, not a new one.
        assertEquals(first, GUID.fromRegistry("test.key").toString());
        assertFalse(first.equals(GUID.fromRegistry("other.key").toString()));
    }
}
