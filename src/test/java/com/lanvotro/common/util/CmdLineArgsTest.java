/*
 * Checks CmdLineArgs, which parses a command line against registered CmdOption objects and exposes
 * their values, flags, lists, positions and the leftover arguments. Each test builds an option
 * set, by hand or through getStandardBasicCmdLineArgs. It then parses a sample line and compares
 * the values or the exact CmdLineParseException message. List files are written to a
 * TemporaryFolder. The -help and -version tests run this class's main in a child JVM and check its
 * exit status and output.
 */
package com.lanvotro.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CmdLineArgsTest {

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards; listFile writes into
     * it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The program that the -help / -version tests start. */
    public static void main(String[] args) throws Exception {
        // Parses the child's own arguments with the standard option set, so the output and exit
        // status that runProgram sees come from this parse.
        CmdLineArgs.getStandardBasicCmdLineArgs(args).parse();
    }

    /**
     * Writes content to a new temporary file and returns its path, for options that read their
     * values from a file.
     */
    private String listFile(String content) throws Exception {
        File f = tmp.newFile();
        FileWriter w = new FileWriter(f);
        w.write(content);
        w.close();
        return f.getPath();
    }

    /**
     * The expected form of a path option after parsing: the path resolved against the working
     * directory.
     */
    private static String abs(String path) {
        return new File(path).getAbsolutePath();
    }

    /**
     * Shared option set: -in is required and takes a value, -verbose is a flag, -level defaults to
     * INFO with a fixed value list, -out is optional, and -list reads its values from a file. Only
     * -in, -level and -verbose get help text.
     */
    private CmdLineArgs callerArgs() {
        CmdLineArgs c = new CmdLineArgs();
        CmdOption in = new CmdOption("-in", CmdOption.HAS_TAGGED_VALUE | CmdOption.REQUIRED);
        in.setHelpText("<file>", "The input file");
        CmdOption verbose = new CmdOption("-verbose", CmdOption.DEFAULT_SETTING);
        verbose.setHelpText(null, "Talk a lot while working on the input, telling every step of the way what happens");
        CmdOption level = new CmdOption("-level", CmdOption.HAS_TAGGED_VALUE, "INFO");
        level.setAcceptableValues(new String[] {"INFO", "FINE"});
        level.setHelpText("<level>", "Level");
        CmdOption out = new CmdOption("-out", CmdOption.HAS_TAGGED_VALUE);
        CmdOption list = new CmdOption("-list", CmdOption.HAS_TAGGED_VALUE | CmdOption.READ_VALS_FROM_FILE);
        c.registerOptions(new CmdOption[] {verbose, in, level, out, list});
        return c;
    }

    /**
     * Returns the message of the CmdLineParseException that parse must throw, and fails the test
     * if nothing is thrown.
     */
    private static String parseError(CmdLineArgs c, String[] args) {
        try {
            c.parse(args);
        } catch (CmdLineParseException e) {
            return e.getMessage();
        }
        // fail throws, so the return after it is never reached, but Java still requires it.
        fail("no CmdLineParseException");
        return null;
    }

    @Test
    public void callerParsesRegisteredOptionsAndReadsTheirValues() throws Exception {
        CmdLineArgs c = callerArgs();
        // In a list file, text after # is dropped and comment-only lines are skipped, which leaves
        // A, B and C.
        String list = listFile("A\nB # comment\n# only a comment\nC\n");
        // The loose words x and y go to the rest list; -verbose sits at index 2 of the argument
        // array, which getPosition reports.
        c.parse(new String[] {"-in", "a.txt", "-verbose", "x", "-list", list, "y"});
        assertEquals("a.txt", c.get("-in"));
        assertTrue(c.isEnabled("-verbose"));
        // -level was not given, so its default comes back; -out has no default, so get is null and
        // isSet is false.
        assertEquals("INFO", c.get("-level"));
        assertNull(c.get("-out"));
        assertFalse(c.isSet("-out"));
        assertEquals(Arrays.asList(new String[] {"A", "B", "C"}), c.getList("-list"));
        assertEquals(Arrays.asList(new String[] {"x", "y"}), c.getRest());
        assertEquals(2, c.getPosition("-verbose"));

        // Usage lists only options with help text, sorted by name, with descriptions in a column
        // starting at position 20; a long description wraps with the platform line separator,
        // while the other breaks are plain newlines.
        String nl = LanvotroProperties.LINE_SEPARATOR;
        String usage = c.getUsageString();
        assertEquals("\n"
                + "\n-in <file>          The input file"
                + "\n-level <level>      Level"
                + "\n-verbose            Talk a lot while working on the input, telling "
                + nl + "                    every step of the way what happens"
                + "\n", usage);
    }

    @Test
    public void parseErrorsEndWithReadableMessages() throws Exception {
        CmdLineArgs c = callerArgs();
        // Messages start with Error: and name the option; a value that looks like another option,
        // or no value at all, counts as missing.
        assertEquals("Error: Required option not found: -in", parseError(c, new String[] {"-verbose"}));
        assertEquals("Error: Unknown option: -bogus", parseError(c, new String[] {"-in", "a", "-bogus"}));
        assertEquals("Error: Missing or invalid value for option -in: -verbose",
                parseError(c, new String[] {"-in", "-verbose"}));
        assertEquals("Error: Missing or invalid value for option -in: ", parseError(c, new String[] {"-in"}));
        // A list file that does not exist fails, and only the prefix naming the option is checked.
        assertTrue(parseError(c, new String[] {"-in", "a", "-list", tmp.getRoot() + "/none"})
                .startsWith("Error: Cannot read the file given to option -list "));

        // outside the fixed set: the default is kept and the code's message printed
        PrintStream err = System.err;
        // stderr is swapped for a buffer so the warning can be read, and is restored in finally
        // even if parse throws.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buf, true));
        try {
            c.parse(new String[] {"-in", "a", "-level", "BOGUS"});
        } finally {
            System.setErr(err);
        }
        assertEquals("INFO", c.get("-level"));
        assertTrue(buf.toString(), buf.toString().contains("Unacceptable value for option -level, using the default: INFO"));

        // an option that enforces its fixed values rejects others
        String msg = parseError(CmdLineArgs.getStandardBasicCmdLineArgs(new String[0]),
                new String[] {"-project", "p", "-diagloglevel", "LOUD"});
        // The message adds a line listing the accepted values; only its start and the presence of
        // FINEST are checked.
        assertTrue(msg, msg.startsWith("Error: Missing or invalid value for option -diagloglevel: LOUD\nAcceptable values: ["));
        assertTrue(msg, msg.contains("FINEST"));
    }

    @Test
    public void valueRulesAndRestBounds() throws Exception {
        CmdLineArgs c = new CmdLineArgs();
        c.registerOption(new CmdOption("-on", CmdOption.HAS_TAGGED_VALUE));
        c.registerOption(new CmdOption("-n", CmdOption.HAS_TAGGED_VALUE | CmdOption.CHECK_INTEGER));
        // Each of off, NO and false disables a tagged option, and yes enables it.
        String[] off = {"off", "NO", "false"};
        for (int i = 0; i < off.length; i++) {
            // The same CmdLineArgs is parsed again each time, so a later parse replaces the
            // earlier values.
            c.parse(new String[] {"-on", off[i]});
            assertFalse(off[i], c.isEnabled("-on"));
        }
        c.parse(new String[] {"-on", "yes", "-n", "12"});
        assertTrue(c.isEnabled("-on"));
        // CHECK_INTEGER rejects a value that is not an integer.
        assertEquals("Error: Value must be an integer for option -n", parseError(c, new String[] {"-n", "x"}));

        // setRestLength(n) caps the leftover arguments at n, and setRestLength(min, max) also sets
        // a floor; the messages use singular or plural to match the counts.
        c.setRestLength(1);
        assertEquals("Error: Too many arguments: at most 1 argument. Arguments found: a b",
                parseError(c, new String[] {"a", "b"}));
        c.setRestLength(2, 3);
        assertEquals("Error: Too few arguments: at least 2 arguments. Argument found: a",
                parseError(c, new String[] {"a"}));
        // With no rest arguments allowed, a stray word is reported as an unknown option.
        c.setRestLength(0);
        assertEquals("Error: Unknown option:  a", parseError(c, new String[] {"a"}));
    }

    @Test
    public void standardArgsParseATypicalCommandLine() throws Exception {
        // The standard set keeps the arguments given at creation, and parse() with no arguments
        // uses them; path options come back absolute, while -loglevel and -classlist come back as
        // given.
        String list = listFile("com.x.A\ncom.x.B\n");
        CmdLineArgs c = CmdLineArgs.getStandardBasicCmdLineArgs(new String[] {"-project", "p.xml",
                "-outputdir", "out", "-loglevel", "FINE", "-classlist", list, "-diaglogfile", "d.log"});
        c.parse();
        assertEquals(abs("p.xml"), c.get("-project"));
        assertEquals(abs("out"), c.get("-outputdir"));
        assertEquals(abs("d.log"), c.get("-diaglogfile"));
        assertEquals("FINE", c.get("-loglevel"));
        assertEquals(Arrays.asList(new String[] {"com.x.A", "com.x.B"}), c.getList("-classlist"));
        assertTrue(c.getRest().isEmpty());
    }

    @Test
    public void convertArgsToAbsFilePathMakesPathValuesAbsolute() throws Exception {
        String[] args = {"-project", "p.xml", "-outputdir", "out", "-extra", "e", "rest"};
        CmdLineArgs c = CmdLineArgs.getStandardBasicCmdLineArgs(args);
        // Only the options named in the second array are rewritten: -project is not named, so it
        // stays relative, and the other arguments keep their places.
        String[] converted = c.convertArgsToAbsFilePath(args, new String[] {"-outputdir", "-extra"});
        assertArrayEquals(new String[] {"-project", "p.xml", "-outputdir", abs("out"), "-extra", abs("e"), "rest"},
                converted);

        // an option not on the command line but with a default is appended
        CmdOption dir = new CmdOption("-dir", CmdOption.HAS_TAGGED_VALUE, "d");
        // The default d is resolved against the working directory, just as a given value would be.
        converted = new CmdLineArgs().convertArgsToAbsFilePath(new String[] {"x"}, new CmdOption[] {dir});
        assertArrayEquals(new String[] {"x", "-dir", abs("d")}, converted);
        try {
            // An option without HAS_TAGGED_VALUE holds no path, so conversion throws.
            new CmdLineArgs().convertArgsToAbsFilePath(new String[0], new CmdOption[] {new CmdOption("-f", 0)});
            fail("a flag cannot be converted");
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * Starts this class's main in a new JVM using the same java binary and class path, with two
     * internal JDK packages exported to the unnamed module. It merges stderr into stdout and
     * returns the exit code and the full output.
     */
    private static String[] runProgram(String arg) throws Exception {
        List cmd = new ArrayList(Arrays.asList(new String[] {
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "--add-exports", "java.base/sun.security.action=ALL-UNNAMED",
                "--add-exports", "java.base/sun.reflect.generics.reflectiveObjects=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"), CmdLineArgsTest.class.getName(), arg}));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        InputStream in = p.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // Reading to end of stream before waitFor keeps the child from blocking on a full output
        // pipe.
        for (int n; (n = in.read(b)) > 0;) {
            out.write(b, 0, n);
        }
        return new String[] {String.valueOf(p.waitFor()), out.toString()};
    }

    @Test
    public void helpAndVersionPrintAndExit() throws Exception {
        String[] help = runProgram("-help");
        // The output is the assertion message, so a wrong exit code shows what the child printed.
        assertEquals(help[1], "0", help[0]);
        // The help output must contain the whole standard usage text.
        assertTrue(help[1], help[1].contains(
                CmdLineArgs.getStandardBasicCmdLineArgs(new String[0]).getUsageString()));

        String[] version = runProgram("-version");
        assertEquals(version[1], "0", version[0]);
        // The version output, trimmed of surrounding whitespace, is exactly the full version
        // number.
        assertEquals(Version.getInstance().getFullNumber(), version[1].trim());
    }
}
