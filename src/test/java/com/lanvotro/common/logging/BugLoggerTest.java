package com.lanvotro.common.logging;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import junit.framework.TestCase;

import org.junit.Test;

public class BugLoggerTest {
    @Test
    public void bugAppendsTheTestToTheBugsFile() throws Exception {
        // BUGS_FILE is relative to the working directory: remove what this test made
        File dir = BugLogger.BUGS_FILE.getAbsoluteFile().getParentFile();
        boolean dirExisted = dir.exists();
        boolean fileExisted = BugLogger.BUGS_FILE.exists();
        try {
            TestCase test = new TestCase("testSomething") { };
            BugLogger.bug(2, test);
            BugLogger.bug(3, test);
            List lines = Files.readAllLines(BugLogger.BUGS_FILE.toPath(), StandardCharsets.UTF_8);
            String name = test.getClass().getName() + ".testSomething";
            assertEquals("2\t" + name, lines.get(lines.size() - 2));
            assertEquals("3\t" + name, lines.get(lines.size() - 1));
        } finally {
            BugLogger.getDefaultLogger().close();
            if (!fileExisted) {
                BugLogger.BUGS_FILE.delete();
            }
            if (!dirExisted) {
                dir.delete();
            }
        }
    }
}
