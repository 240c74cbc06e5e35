/*
 * Exercises IOUtility's path, walking, copy, read/write, delete, extension and class-location
 * helpers, plus a zip round trip through ZipOutput. Each test gets a fresh tree of five files in
 * three folder levels. One file holds a non-ASCII character, so copies can be compared byte for
 * byte. The names helper turns found files into sorted relative paths and the tree helper into
 * sorted path=content strings, so results compare as single strings whatever the walk order.
 */
package com.lanvotro.common.util;

import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class IOUtilityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Canonical path of the tree, so expected strings match what the canonicalizing methods return
     * even if the temporary folder sits behind a link.
     */
    private File root;

    private static void write(File f, String text) throws IOException {
        // Creates missing folders such as sub/deep before writing.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    /** The files' paths relative to the folder, sorted and joined with commas. */
    private static String names(File folder, Object found) {
        // Accepts either a List, as filled by the callbacks, or a File array, as returned by
        // getAllFiles.
        List files = found instanceof List ? (List) found : java.util.Arrays.asList((File[]) found);
        List ret = new ArrayList();
        for (int i = 0; i < files.size(); i++) {
            // Drops the folder prefix and the separator after it, so root/sub/c.txt becomes
            // sub/c.txt.
            ret.add(((File) files.get(i)).getPath().substring(folder.getPath().length() + 1));
        }
        Collections.sort(ret);
        return String.join(",", ret);
    }

    /** The files below the folder with their content, sorted. */
    private static String tree(File dir) throws IOException {
        List ret = new ArrayList();
        for (Iterator it = Files.walk(dir.toPath()).filter(Files::isRegularFile).iterator(); it.hasNext();) {
            java.nio.file.Path p = (java.nio.file.Path) it.next();
            // Entries read like "sub/c.txt=gamma" plus a newline, relative to dir, so two trees in
            // different places compare equal.
            ret.add(dir.toPath().relativize(p) + "=" + new String(Files.readAllBytes(p), "UTF-8"));
        }
        Collections.sort(ret);
        return ret.toString();
    }

    /**
     * Records each file it is given and answers goOn; a false answer stops the walk after the
     * first call.
     */
    private static Callback collect(final List seen, final boolean goOn) {
        return new Callback() {
            public boolean doAction(File file) {
                seen.add(file);
                return goOn;
            }
        };
    }

    @Before
    public void makeTree() throws IOException {
        root = IOUtility.getCanonicalFile(tmp.newFolder("tree"));
        write(new File(root, "a.txt"), "alpha");
        write(new File(root, "b.xml"), "<b/>");
        write(new File(root, "sub/c.txt"), "gamma\n");
        write(new File(root, "sub/deep/d.txt"), "delta");
        // é takes two bytes in UTF-8, so this file shows whether copies keep bytes unchanged.
        write(new File(root, "sub/deep/e.bin"), "\u00e9");
    }

    @Test
    public void canonicalRelativeAndCommonPaths() throws IOException {
        // The dot, the double slash and the up-step are all resolved, because sub/./deep/.. is
        // sub.
        assertEquals(root + "/sub/c.txt", IOUtility.getCanonicalPath(new File(root, "sub/./deep/..//c.txt")));
        // A relative string is resolved against the working directory.
        assertEquals(new File("x").getAbsolutePath(), IOUtility.getCanonicalPath("y/../x/."));
        String d = root + "/sub/deep/d.txt";
        // d and sub/other share root/sub, so one ".." leaves other and then deep/d.txt goes down.
        assertEquals("../deep/d.txt", IOUtility.createRelativePath(d, root + "/sub/other"));
        // From a file as base, the path climbs from the file's folder sub/deep, two steps up to
        // root.
        assertEquals("../../a.txt", IOUtility.createRelativePath(root + "/a.txt", root + "/sub/deep/e.bin"));
        assertEquals("deep/d.txt", IOUtility.createRelativePath(d, root + "/sub"));
        // A trailing slash on the base adds no level, and the same folder gives an empty string.
        assertEquals("", IOUtility.createRelativePath(root + "/sub", root + "/sub/"));
        assertEquals("rel/x", IOUtility.createRelativePath("rel/x", d));
        File[] files = {new File(d), new File(root, "sub/c.txt"), new File(root, "sub/deep")};
        // The common parent comes back ending in a slash, here sub, which the three entries share.
        assertEquals(root + "/sub/", IOUtility.getCommonParent(files));
        // sub/deep/.. counts as sub itself, so the answer is sub and not its parent.
        assertEquals(root + "/sub/", IOUtility.getCommonParent(new File[] {new File(d), new File(root, "sub/deep/..")}));
    }

    @Test
    public void pathsRejectNullAndUnrelatedPaths() {
        try {
            IOUtility.getCanonicalPath((File) null);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("file must not be null", e.getMessage());
        }
        try {
            // Two paths with no shared folder are expected to raise IOException.
            IOUtility.getCommonParent("/one/", "/two/");
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void traverseAndGetAllFilesFindTheTree() throws IOException {
        // a link back up to the tree is not walked again
        Files.createSymbolicLink(new File(root, "sub/deep/up").toPath(), root.toPath());
        List seen = new ArrayList();
        IOUtility.traverse(root, collect(seen, true));
        // In this form of traverse only files reach the callback. Folders and the link are left
        // out.
        assertEquals("a.txt,b.xml,sub/c.txt,sub/deep/d.txt,sub/deep/e.bin", names(root, seen));
        // With recursion off, only the top folder's files are listed.
        assertEquals("a.txt,b.xml", names(root, IOUtility.getAllFiles(root, IOUtility.ACCEPT_ALL_FILTER, false)));
        // The extension is given with its dot, so b.xml and e.bin are skipped.
        assertEquals("a.txt,sub/c.txt,sub/deep/d.txt", names(root, IOUtility.getAllFilesWithExtension(root, ".txt", true)));
        assertEquals("a.txt", names(root, IOUtility.getAllFilesWithExtension(root, ".txt", false)));
    }

    @Test
    public void regexFilterKeepsMatchesAndTraverseGivesFoldersAndStopsOnFalse() {
        List seen = new ArrayList();
        // The regex filters files only: the folders sub and sub/deep are still passed on, because
        // the last argument asks for folders, while c.txt and d.txt are dropped.
        IOUtility.traverse(root, new RegexFileFilter("[a-e]\\.bin"), collect(seen, true), true);
        assertEquals(root, seen.remove(0));
        assertEquals("sub,sub/deep,sub/deep/e.bin", names(root, seen));
        seen.clear();
        IOUtility.traverse(root, IOUtility.ACCEPT_ALL_FILTER, collect(seen, false), false);
        // The callback answers false at once, so the walk stops after one item.
        assertEquals(1, seen.size());
    }

    @Test
    public void copyFileAndCopyRecurse() throws IOException {
        File out = new File(tmp.getRoot(), "new/dir/a.txt");
        // The target's folders new/dir do not exist yet, so copyFile must create them.
        IOUtility.copyFile(new File(root, "a.txt"), out);
        assertEquals("alpha", IOUtility.readFileAsUTF8(out));
        File copy = new File(tmp.getRoot(), "copy");
        // The contents of sub land directly in copy, not in copy/sub.
        IOUtility.copyRecurse(new File(root, "sub"), copy);
        assertEquals("[c.txt=gamma\n, deep/d.txt=delta, deep/e.bin=\u00e9]", tree(copy));
    }

    @Test
    public void writeAndReadFiles() throws IOException {
        File f = new File(tmp.getRoot(), "w/x/text.txt");
        // Holds leading and trailing spaces, an empty line and accented letters, to show how each
        // flag treats them.
        byte[] bytes = " one \n\n\u00e9t\u00e9\n".getBytes("UTF-8");
        IOUtility.writeFile(bytes, f);
        assertArrayEquals(bytes, IOUtility.readFileAsBytes(f));
        assertEquals(" one \n\n\u00e9t\u00e9\n", IOUtility.readFileAsUTF8(f));
        String[] lines = IOUtility.getLinesFromFile(f, true, true);
        // With both flags on, the blank line is dropped and each line trimmed, leaving "one" and
        // "été".
        assertEquals(2, lines.length);
        assertEquals("one", lines[0]);
        // With both flags off, all three lines stay, and the final newline adds no fourth.
        assertEquals(3, IOUtility.getLinesFromFile(f, false, false).length);
    }

    @Test
    public void recursiveDeleteRemovesTheTree() {
        assertTrue(IOUtility.recursiveDelete(new File(root, "sub")));
        assertFalse(new File(root, "sub").exists());
        assertTrue(new File(root, "a.txt").exists());
        // A missing file and null both give false rather than an exception.
        assertFalse(IOUtility.recursiveDelete(new File(root, "missing")));
        assertFalse(IOUtility.recursiveDelete(null));
    }

    @Test
    public void renameAndDeleteUsesTheCurrentFolderForABareFile() throws Exception {
        // renameAndDelete is private, so the test reaches it by reflection.
        java.lang.reflect.Method renameAndDelete = IOUtility.class.getDeclaredMethod("renameAndDelete", new Class[] {File.class});
        renameAndDelete.setAccessible(true);
        // A file with no parent folder, which the test expects to be renamed to .deleted in the
        // working directory.
        File bare = new File("bare.txt"), renamed = new File(".deleted");
        Files.write(bare.toPath(), "x".getBytes("UTF-8"));
        try {
            assertEquals(Boolean.TRUE, renameAndDelete.invoke(null, new Object[] {bare}));
            assertFalse(bare.exists());
            // a folder that is not empty is renamed beside it, but cannot be removed
            write(new File(bare, "kept.txt"), "x");
            // The delete fails and the method answers false, while the folder keeps its new name
            // and its content.
            assertEquals(Boolean.FALSE, renameAndDelete.invoke(null, new Object[] {bare}));
            assertTrue(new File(renamed, "kept.txt").exists());
        } finally {
            // Removes both names from the working directory whatever the assertions did.
            IOUtility.recursiveDelete(bare);
            IOUtility.recursiveDelete(renamed);
        }
    }

    @Test
    public void replaceAndGetExtension() {
        assertEquals("a/b.class", IOUtility.replaceExtension("a/b.java", ".class"));
        // The dot in the folder name v1.2 is not taken as an extension, so .txt is appended.
        assertEquals("v1.2/name.txt", IOUtility.replaceExtension("v1.2/name", ".txt"));
        assertEquals(".gz", IOUtility.getExtension("x.tar.gz"));
        assertEquals("", IOUtility.getExtension("noext"));
        assertEquals("", IOUtility.getExtension("v1.2/name"));
    }

    @Test
    public void getFileOfAClassInAJarAndInAFolder() throws Exception {
        // A class from a jar on the class path resolves to that jar file.
        assertEquals(new File(Test.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
                IOUtility.getFile(Test.class));
        // A test class resolves to the folder its class files load from.
        assertEquals(new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()),
                IOUtility.getFile(getClass()));
        // The plus and space in the folder name check that decoding turns %20 into a space but
        // leaves a plus alone.
        File dir = new File(tmp.getRoot(), "a+b c"), jar = new File(dir, "x.jar");
        // Stripping the resource path p/C.class from a file URL leaves the folder it was loaded
        // from.
        assertEquals(dir, IOUtility.getFile(new File(dir, "p/C.class").toURI().toURL(), "p/C.class"));
        // For a jar URL, the part before "!/" names the jar.
        assertEquals(jar, IOUtility.getFile(new URL("jar:" + jar.toURI() + "!/p/C.class"), "p/C.class"));
    }

    /** Like Eclipse's bundle connections. */
    public static class BundleConnection extends URLConnection {
        BundleConnection(URL url) {
            super(url);
        }

        public void connect() {
        }

        /**
         * getFile is expected to call this method, which URLConnection itself lacks, and to use
         * the file URL it returns.
         */
        public URL getLocalURL() throws IOException {
            // getFile must strip p/C.class from this URL and decode %20 into a space, which gives
            // /lib/my lib.
            return new URL("file:/lib/my%20lib/p/C.class");
        }
    }

    @Test
    public void getFileAsksABundleUrlForItsLocalUrl() throws Exception {
        // The JDK has no handler for the bundleresource scheme, so one is passed in. Without it,
        // the constructor throws MalformedURLException.
        URL bundle = new URL(null, "bundleresource://7/p/C.class", new URLStreamHandler() {
            protected URLConnection openConnection(URL u) {
                return new BundleConnection(u);
            }
        });
        assertEquals(new File("/lib/my lib"), IOUtility.getFile(bundle, "p/C.class"));
    }

    @Test
    public void zipAllThenUnzipAllGivesBackTheTree() throws IOException {
        File zip = new File(tmp.getRoot(), "tree.zip");
        // Entry names are relative to root, and the listing below shows only files, with no folder
        // entries.
        ZipOutput.zipAll(zip, root, false);
        ZipFile zf = new ZipFile(zip);
        assertEquals("a.txt,b.xml,sub/c.txt,sub/deep/d.txt,sub/deep/e.bin",
                zf.stream().map(ZipEntry::getName).sorted().collect(java.util.stream.Collectors.joining(",")));
        File dest = tmp.newFolder("dest");
        // Recreates each entry and its folders under dest. The ZipFile is closed only after this
        // call.
        IOUtility.unzipAll(dest, zf);
        zf.close();
        assertEquals(tree(root), tree(dest));
    }
}
