/*
 * Checks two handlers that copy log records into the Diagnostics store. SEVERE diagnostic records
 * become ErrorDiagnostic entries under "logging.severeErrors" while the console shows the SEVERE
 * tag only once. A UserLogReportHandler added to a user logger stores formatted lines under
 * "userLog.messages". A static block swaps System.err for a buffer so the console output can be
 * counted.
 */
package com.lanvotro.common.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.logging.Logger;

import org.junit.Test;

import com.lanvotro.common.diagnostics.Diagnostics;
import com.lanvotro.common.diagnostics.ErrorDiagnostic;

public class LogHandlersTest {
    private static final ByteArrayOutputStream err = new ByteArrayOutputStream();
    static {
        System.setErr(new PrintStream(err, true));
    }

    @Test
    public void severeDiagnosticIsRecordedAndTheUserToldOnce() {
        Logger diag = LanvotroLogger.getDiagnosticLogger("part");
        diag.warning("only a warning");
        diag.severe("first failure");
        diag.log(LanvotroLevel.SEVERE, "second failure", new IllegalStateException("bad"));
        // Only the two SEVERE records are stored, in order, and the warning is left out. The
        // second entry keeps the thrown exception's message "bad".
        List errors = Diagnostics.getKey("logging.severeErrors").getValue().toList();
        assertEquals(2, errors.size());
        assertEquals("first failure", ((ErrorDiagnostic) errors.get(0)).getLogMessage());
        assertEquals("bad", ((ErrorDiagnostic) errors.get(1)).getExceptionMessage());
        String console = err.toString();
        // indexOf equals lastIndexOf only when "[SEVERE]" appears at most once, and userNotified
        // confirms the notice was given, so two severe records tell the user just once.
        assertEquals(console, console.indexOf("[SEVERE]"), console.lastIndexOf("[SEVERE]"));
        assertTrue(DiagLogNotifyHandler.userNotified);
    }

    @Test
    public void userLogReportHandlerRecordsMessages() {
        Logger logger = LanvotroLogger.getUserLogger("report.test");
        logger.addHandler(new UserLogReportHandler());
        logger.info("reported");
        // The FINE record is below the logger's level, so only one line is stored, formatted like
        // the console: the padded "[INFO]", a time, then the text.
        logger.fine("too fine");
        List messages = Diagnostics.getKey("userLog.messages").getValue().toList();
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).toString(), messages.get(0).toString().matches("\\[INFO\\]    \\S+ reported\\s*"));
    }
}
