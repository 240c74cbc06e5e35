package com.lanvotro.common.logging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.junit.Test;

/** Needs -Djava.util.logging.manager=com.lanvotro.common.logging.DumpableLogManager on the JVM command line (the static block only helps when nothing has loaded LogManager yet). */
public class DumpableLogManagerTest {
    static {
        System.setProperty("java.util.logging.manager", "com.lanvotro.common.logging.DumpableLogManager");
    }

    private static final Logger plain = Logger.getLogger("plain.logger");

    @Test
    public void hidesTheResidentLoggers() {
        LogManager manager = LogManager.getLogManager();
        assertTrue(manager.getClass().getName(), manager instanceof DumpableLogManager);
        LanvotroLogger.getUserLogger("job");
        List shown = Collections.list(manager.getLoggerNames());
        List all = Collections.list(((DumpableLogManager) manager).getAllLoggerNames());
        assertTrue(shown.toString(), shown.contains("plain.logger"));
        String[] resident = {"", "global", "com.lanvotro", "com.lanvotro.userlog", "com.lanvotro.diagnostic",
                "com.lanvotro.userlog.job"};
        for (int i = 0; i < resident.length; i++) {
            assertFalse(shown.toString(), shown.contains(resident[i]));
            assertTrue(all.toString(), all.contains(resident[i]));
        }
    }
}
