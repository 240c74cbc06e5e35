package com.lanvotro.common.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.logging.Level;

import org.junit.Test;

public class LanvotroLevelTest {
    @Test
    public void findsStatusByName() {
        assertSame(LanvotroLevel.STATUS, LanvotroLevel.getLevelByName("status"));
        assertEquals(850, LanvotroLevel.STATUS.intValue());
        assertEquals("STATUS", LanvotroLevel.STATUS.getName());
    }

    @Test
    public void knowsTheStandardLevelsOnly() {
        String[] names = {"off", "ALL", "Finest", "finer", "fine", "config", "info", "warning", "severe"};
        Level[] levels = {Level.OFF, Level.ALL, Level.FINEST, Level.FINER, Level.FINE, Level.CONFIG,
                Level.INFO, Level.WARNING, Level.SEVERE};
        for (int i = 0; i < names.length; i++) {
            assertSame(names[i], levels[i], LanvotroLevel.getLevelByName(names[i]));
        }
        assertNull(LanvotroLevel.getLevelByName("loud"));
        assertNull(LanvotroLevel.getLevelByName(null));
    }
}
