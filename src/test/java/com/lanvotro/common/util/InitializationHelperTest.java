/*
 * Checks that initializeSystemProperties sets four fixed JVM properties: headless AWT, network
 * timeouts of 60000 ms (60 seconds) and disabled canonical caches. LanvotroProperties must report
 * the same values.
 */
package com.lanvotro.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InitializationHelperTest {

    @Test
    public void initializeSystemPropertiesSetsThemInBothPlaces() {
        String[][] expected = {{"java.awt.headless", "true"},
                {"sun.net.client.defaultConnectTimeout", "60000"},
                {"sun.net.client.defaultReadTimeout", "60000"},
                {"sun.io.useCanonCaches", "false"}};
        for (int i = 0; i < expected.length; i++) {
            // Cleared first, so a pass shows that the method set them and not an earlier run.
            System.clearProperty(expected[i][0]);
        }
        InitializationHelper.initializeSystemProperties();
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], expected[i][1], System.getProperty(expected[i][0]));
            // LanvotroProperties must see them too, although it otherwise ignores properties set
            // after it loads.
            assertEquals(expected[i][0], expected[i][1], LanvotroProperties.get(expected[i][0]));
        }
    }
}
