/*
 * Verifies that the stream returned by getUserLoggerAsOutputStream turns each completed line of
 * printed text into one record at the given level on the named user logger. A Recorder handler
 * added to that logger captures what arrives.
 */
package com.lanvotro.common.logging;

import static org.junit.Assert.assertEquals;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class LogOutputStreamTest {
    /**
     * Keeps the published records in arrival order so the test can check their count, level, text
     * and logger name; flush and close have nothing to do.
     */
    static class Recorder extends Handler {
        final List records = new ArrayList();
        public void publish(LogRecord r) { records.add(r); }
        public void flush() { }
        public void close() { }
    }

    @Test
    public void printedLinesBecomeLogRecords() {
        Logger logger = LanvotroLogger.getUserLogger("captured");
        Recorder rec = new Recorder();
        logger.addHandler(rec);
        PrintStream out = new PrintStream(LanvotroLogger.getUserLoggerAsOutputStream("captured", Level.FINE));
        out.print("first ");
        // Text without a line end is held back. The following println completes it into the single
        // record "first line", and the line separator is not part of the message.
        assertEquals(0, rec.records.size());
        out.println("line");
        out.println("second line");
        assertEquals(2, rec.records.size());
        LogRecord first = (LogRecord) rec.records.get(0);
        assertEquals("first line", first.getMessage());
        assertEquals(Level.FINE, first.getLevel());
        // The short name "captured" is published under the "com.lanvotro.userlog." prefix.
        assertEquals("com.lanvotro.userlog.captured", first.getLoggerName());
        assertEquals("second line", ((LogRecord) rec.records.get(1)).getMessage());
    }
}
