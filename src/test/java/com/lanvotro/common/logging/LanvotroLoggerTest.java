/*
 * Exercises the logging entry points, which are all static: user loggers that print a level, a
 * time and the message on standard error; diagnostic loggers that write to a file; levels read
 * from system properties or from strings; and the console formatter. A static block swaps
 * System.err for an in-memory buffer and sets two properties before LanvotroLogger is first used.
 * console() drains that buffer, so each test reads only its own output. tearDown closes any open
 * file and restores INFO, so the shared static state does not carry from one test into the next.
 */
package com.lanvotro.common.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LanvotroLoggerTest {
    /**
     * Declared before the static block, so the buffer already exists when the block wraps it. It
     * collects everything written to standard error by every test in this class.
     */
    private static final ByteArrayOutputStream err = new ByteArrayOutputStream();
    static {
        // the console handler takes System.err when LanvotroLogger loads
        System.setErr(new PrintStream(err, true));
        // These must be set before LanvotroLogger is first touched. readsLoggingPropertiesAtStart
        // expects getLogsize() to be exactly 123456, and the diagnostic logger "quiet" to have
        // level SEVERE even though the property spells it in lower case.
        System.setProperty("com.lanvotro.logging.maxfilesize", "123456");
        System.setProperty("com.lanvotro.logging.level.diagnostic.quiet", "severe");
    }

    /**
     * TIME matches the console's hours, minutes and seconds. STAMP matches the file's four-digit
     * year, month, day, time and three-digit milliseconds.
     */
    private static final String TIME = "\\d\\d:\\d\\d:\\d\\d";
    private static final String STAMP = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // Closing here keeps a file handler opened by one test from receiving records logged by a
        // later test.
        LanvotroLogger.closeDiagLogFile();
        LanvotroLogger.setUserLoggingLevel(Level.INFO);
    }

    /**
     * Returns the text written to standard error since the last call and empties the buffer. Tests
     * call it once first to throw away earlier output.
     */
    private static String console() {
        String s = new String(err.toByteArray(), StandardCharsets.UTF_8);
        err.reset();
        return s;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void userLoggerPrintsOnStderr() {
        console();
        LanvotroLogger.getUserLogger("job").info("hello");
        LanvotroLogger.getUserLogger("job").warning("careful");
        LanvotroLogger.getUserLogger("job").severe("broken");
        // Each level tag is padded to ten characters so messages start in the same column:
        // "[INFO]" is 6 characters plus 4 spaces, "[WARNING]" is 9 plus 1, and "[SEVERE]" is 8
        // plus 2.
        String[] lines = console().split("\n");
        assertEquals(3, lines.length);
        assertTrue(lines[0], lines[0].matches("\\[INFO\\]    " + TIME + " hello"));
        assertTrue(lines[1], lines[1].matches("\\[WARNING\\] " + TIME + " careful"));
        assertTrue(lines[2], lines[2].matches("\\[SEVERE\\]  " + TIME + " broken"));
    }

    @Test
    public void parametersAreFilledIn() throws Exception {
        File log = tmp.newFile("params.log");
        // With true as the second argument, records go to the file under its own name.
        // diagLogFileGetsDiagnosticAndUserRecords shows that without it they land in the name plus
        // ".0".
        LanvotroLogger.setDiagLogFile(log.getPath(), true);
        console();
        // The {0} placeholder is filled with the parameter on both outputs. In the file the text
        // follows the "> " that closes the logger header.
        LanvotroLogger.getUserLogger("job").log(Level.INFO, "hello {0}", "world");
        // Closing before reading makes sure the file holds the record.
        LanvotroLogger.closeDiagLogFile();
        String out = console();
        assertTrue(out, out.endsWith(" hello world\n"));
        assertTrue(read(log), read(log).endsWith("> hello world\n"));
    }

    @Test
    public void userLoggingLevelHidesLowerRecords() {
        console();
        LanvotroLogger.setUserLoggingLevel("WARNING");
        LanvotroLogger.getUserLogger("job").info("hidden");
        LanvotroLogger.getUserLogger("job").warning("shown");
        // An unknown level name leaves the level as it was, so the next assertion still sees
        // WARNING.
        LanvotroLogger.setUserLoggingLevel("no such level");
        assertEquals(Level.WARNING, LanvotroLogger.getUserLoggingLevel());
        String out = console();
        assertFalse(out, out.contains("hidden"));
        assertTrue(out, out.contains("shown"));
    }

    @Test
    public void diagLogFileGetsDiagnosticAndUserRecords() throws Exception {
        // The logs directory does not exist inside the temporary folder, so setDiagLogFile has to
        // create it for the file to be readable later.
        File log = new File(tmp.getRoot(), "logs/diag.log");
        LanvotroLogger.setDiagLogFile(log.getPath());
        LanvotroLogger.getDiagnosticLogger("part").info("diag line");
        LanvotroLogger.getUserLogger("part").warning("user line");
        // The FINE record is below the file's level and the record logged after closing reaches no
        // file, so exactly two lines remain.
        LanvotroLogger.getDiagnosticLogger("part").fine("too fine");
        LanvotroLogger.closeDiagLogFile();
        LanvotroLogger.getDiagnosticLogger("part").info("after close");
        assertNull(LanvotroLogger.getRootLogFileName());
        String[] lines = read(new File(log.getPath() + ".0")).split("\n");
        assertEquals(2, lines.length);
        // A file line holds the padded level, the stamp, then "<number:logger>", where the logger
        // name carries its "diagnostic." or "userlog." prefix. Diagnostic and user records thus
        // share one file and can be told apart.
        assertTrue(lines[0], lines[0].matches("\\[INFO\\]    " + STAMP + " <\\d+:diagnostic\\.part> diag line"));
        assertTrue(lines[1], lines[1].matches("\\[WARNING\\] " + STAMP + " <\\d+:userlog\\.part> user line"));
    }

    @Test
    public void plainLogFilePrefixesEveryTraceLine() throws Exception {
        File log = tmp.newFile("plain.log");
        LanvotroLogger.setDiagLogFile(log.getPath(), true);
        // Lowering the file level lets the FINE record through. fileLevelNeedsAFile shows this
        // call needs an open file.
        LanvotroLogger.setDiagnosticFileLoggingLevel("FINE");
        // a '$' in the header is text, not a group reference
        LanvotroLogger.getDiagnosticLogger("Task$Step").log(Level.FINE, "failed", new IllegalStateException("bad state"));
        LanvotroLogger.closeDiagLogFile();
        String[] lines = read(log).split("\n");
        assertTrue(lines.length > 3);
        // The "$" is escaped for the regex because the header must show the logger name literally.
        String header = "\\[FINE\\]    " + STAMP + " <\\d+:diagnostic\\.Task\\$Step> ";
        assertTrue(lines[0], lines[0].matches(header + "failed"));
        assertTrue(lines[1], lines[1].matches(header + ".*java.lang.IllegalStateException: bad state"));
        // Every line of the printed exception repeats the same header, so each line of a trace can
        // be traced to its logger like any single record.
        for (int i = 2; i < lines.length; i++) {
            assertTrue(lines[i], lines[i].matches(header + ".*"));
        }
    }

    @Test
    public void fileLevelNeedsAFile() {
        try {
            // With no diagnostic file open, the call throws a NullPointerException that carries a
            // non-empty message.
            LanvotroLogger.setDiagnosticFileLoggingLevel("FINE");
            fail();
        } catch (NullPointerException expected) {
            assertTrue(expected.getMessage().length() > 0);
        }
    }

    @Test
    public void readsLoggingPropertiesAtStart() {
        // Both values come from the properties set in the static block.
        assertEquals(123456, LanvotroLogger.getLogsize());
        assertEquals(Level.SEVERE, LanvotroLogger.getDiagnosticLogger("quiet").getLevel());
    }

    @Test
    public void severeOnConsoleFormatterPointsToTheLog() {
        java.util.logging.LogRecord rec = new java.util.logging.LogRecord(Level.SEVERE, "boom");
        rec.setLoggerName("com.lanvotro.userlog.x");
        String[] lines = new LanvotroConsoleFormatter().format(rec).split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[1], lines[1].startsWith("[SEVERE]  ") && lines[1].contains("com.lanvotro.userlog.x"));
    }
}
