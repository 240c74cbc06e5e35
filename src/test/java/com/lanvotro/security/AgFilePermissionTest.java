/*
 * Checks path matching and action handling in AgFilePermission, its collection, TempDirPermission,
 * and the socket grants from DefaultPermissions. For paths, a trailing * covers direct children, a
 * trailing - covers all descendants, a leading ** matches a suffix, <<ALL FILES>> covers
 * everything, and a relative pattern resolves against user.dir. For actions, the tests check that
 * every action asked for must be granted.
 */
package com.lanvotro.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FilePermission;
import java.net.SocketPermission;
import java.security.PermissionCollection;

import org.junit.Test;

public class AgFilePermissionTest {

    /**
     * Both sides carry only read, so each result depends on the paths alone.
     */
    private static boolean implies(String granted, String path) {
        return new AgFilePermission(granted, "read").implies(new AgFilePermission(path, "read"));
    }

    @Test
    public void pathPatternsImplyJustTheirPaths() {
        assertTrue(implies("/a/b/*", "/a/b/c"));
        assertFalse(implies("/a/b/*", "/a/b/c/d"));
        // Neither wildcard form covers the directory it names, only what lies beneath it.
        assertFalse(implies("/a/b/*", "/a/b"));
        assertTrue(implies("/a/b/-", "/a/b/c/d"));
        // /a/bc shares the text prefix /a/b but is not inside that directory, so matching must
        // respect the separator.
        assertFalse(implies("/a/b/-", "/a/bc"));
        assertFalse(implies("/a/b/-", "/a/b"));
        assertTrue(implies("**.txt", "/x/y/z.txt"));
        assertFalse(implies("**.txt", "/x/y/z.doc"));
        assertTrue(implies("<<ALL FILES>>", "/x/y"));
        // *.txt resolves against the working directory, so it matches only files directly in that
        // directory.
        String workDir = System.getProperty("user.dir");
        assertTrue(implies("*.txt", workDir + "/a.txt"));
        assertFalse(implies("*.txt", workDir + "/sub/a.txt"));
        assertFalse(implies("*.txt", "/elsewhere/a.txt"));
        assertTrue(implies("/a/*/c.txt", "/a/b/c.txt"));
        assertFalse(implies("/a/*/c.txt", "/a/b/x/c.txt"));
        assertTrue(implies("/a/b/c.txt", "/a/b/c.txt"));
        assertFalse(implies("/a/b/c.txt", "/a/b/c.txt2"));
    }

    @Test
    public void everyWantedActionMustBeGranted() {
        // Actions are parsed case-insensitively, with spaces allowed, and reported in the fixed
        // order read, execute, write, delete, whatever order they were given in.
        assertEquals("read,execute,write,delete", new AgFilePermission("/a", "delete, WRITE,execute,read").getActions());
        AgFilePermission readWrite = new AgFilePermission("/a/-", "read,write");
        assertTrue(readWrite.implies(new FilePermission("/a/b", "write")));
        // Delete is not granted, so the whole check fails even though read is.
        assertFalse(readWrite.implies(new FilePermission("/a/b", "read,delete")));
        assertFalse(new AgFilePermission("/a/-", "execute").implies(new FilePermission("/a/b", "read")));
        try {
            new AgFilePermission("/a", "open");
            throw new AssertionError("no actions accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void aCollectionAddsUpTheActionsOfSeveralGrants() {
        PermissionCollection pc = new AgFilePermission("/a/-", "read").newPermissionCollection();
        pc.add(new AgFilePermission("/a/-", "read"));
        pc.add(new AgFilePermission("/a/b/*", "write"));
        assertTrue(pc.implies(new AgFilePermission("/a/b/c", "read,write")));
        assertFalse(pc.implies(new AgFilePermission("/a/c", "read,write")));
    }

    @Test
    public void tempDirPermissionCoversTheTempDirectory() throws Exception {
        String tmp = new File(System.getProperty("java.io.tmpdir")).getCanonicalPath();
        TempDirPermission p = new TempDirPermission("tmpdir", "read,write,delete");
        assertTrue(p.implies(new FilePermission(tmp + "/x/y", "read,write,delete")));
        // The directory itself may be read and written but not deleted, while anything beneath it
        // may also be deleted.
        assertTrue(p.implies(new FilePermission(tmp, "read,write")));
        assertFalse(p.implies(new FilePermission(tmp, "delete")));
        assertFalse(p.implies(new FilePermission("/elsewhere/x", "read")));
    }

    @Test
    public void socketGrantsCoverLoopbackOnAnyPort() {
        TypedPermissionCollection pc = new TypedPermissionCollection();
        pc.addAll(DefaultPermissions.socketPermissions());
        // Loopback by name or address passes on any port, but only for connect; listen is refused,
        // and other hosts get nothing.
        assertTrue(pc.implies(new SocketPermission("localhost:8080", "connect")));
        assertTrue(pc.implies(new SocketPermission("127.0.0.1:1", "connect")));
        assertFalse(pc.implies(new SocketPermission("example.com:80", "connect")));
        assertFalse(pc.implies(new SocketPermission("localhost:8080", "listen")));
    }
}
