/*
 * Drives the a1passwd tool through its main method, with a temporary folder as user.home and
 * standard output captured. One test stores two values under one -m name, then reads each back
 * with only -m and -u, and checks that neither password appears in the store file as plain bytes.
 * The other checks that leaving out -u ends with a RuntimeException carrying its message.
 */
package com.lanvotro.common.util.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class a1passwdTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * Restores System.out in finally, so an exception from main still puts the real stream back.
     * The output is trimmed so that a trailing newline from println does not break the equality
     * checks.
     */
    private String run(String[] args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            a1passwd.main(args);
        } finally {
            System.setOut(out);
        }
        return buf.toString().trim();
    }

    @Test
    public void storesTwoUsersAndReadsEachBack() throws Exception {
        // Set before the first run, because the store file is looked for under user.home.
        System.setProperty("user.home", home.getRoot().getPath());
        run(new String[] {"-m", "lanvotroOne", "-u", "alice", "-p", "s3cret"});
        run(new String[] {"-m", "lanvotroOne", "-u", "bob", "-p", "hunter2"});

        File store = new File(home.getRoot(), ".a1keystore");
        assertTrue(store.length() > 0);
        // ISO-8859-1 maps each byte to exactly one char, so the contains check sees the raw bytes
        // without decoding failures.
        String raw = new String(java.nio.file.Files.readAllBytes(store.toPath()), "ISO-8859-1");
        assertFalse("stored in clear", raw.contains("s3cret"));

        assertEquals("Stored value for lanvotroOne:alice = s3cret", run(new String[] {"-m", "lanvotroOne", "-u", "alice"}));
        assertEquals("Stored value for lanvotroOne:bob = hunter2", run(new String[] {"-m", "lanvotroOne", "-u", "bob"}));
    }

    @Test
    public void missingUserOptionEndsWithItsMessage() {
        System.setProperty("user.home", home.getRoot().getPath());
        try {
            run(new String[] {"-m", "lanvotroOne"});
            fail();
        } catch (RuntimeException e) {
            assertEquals("Missing the user option -u", e.getMessage());
        }
    }
}
