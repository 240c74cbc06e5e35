/*
 * Checks that a ClassCacheMap empties itself when ReflectionCacheRegistry.releaseReflection is
 * called, without being told directly.
 */
package com.lanvotro.common.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClassCacheMapTest {

    @Test
    public void emptiesItselfWhenReflectionIsReleased() {
        ClassCacheMap map = new ClassCacheMap("classes");
        map.put("java.lang.String", String.class);
        ReflectionCacheRegistry.releaseReflection();
        assertTrue(map.isEmpty());
    }
}
