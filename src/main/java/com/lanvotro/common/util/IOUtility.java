/*
 * Static helpers for files, paths and streams: normalizing paths, walking folder trees through a
 * Callback, copying and deleting trees, reading and writing whole files or streams, building
 * relative and common-parent paths, and unpacking zip archives. Most path work goes through
 * getCanonicalPath/getCanonicalFile. On Windows these use the JDK's canonical form, which resolves
 * links, and fall back to the absolute path on IOException. Elsewhere they use the purely textual
 * getCanonicalPathNL. The traversal entry points canonicalize the start folder, then recurse with
 * a shared set of visited keys, and stop as soon as the callback returns false. The only shared
 * state is the logger and a fixed array of message strings.
 */
package com.lanvotro.common.util;

import com.lanvotro.common.logging.LanvotroLogger;
import com.lanvotro.security.AgPolicy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
public final class IOUtility
{
    /**
     * Charset name passed to every UTF-8 reader and writer built here.
     */
    public static final String CHARSET_STR = "UTF-8";
    public static final String D_TMP_DIRECTORY = "-Djava.io.tmpdir=";

    /**
     * Chunk size, in bytes or chars, for the copy loops in copy and copyToTextFile.
     */
    private static final int DATA_BLOCK_SIZE = 2048;

    /**
     * Shared empty result that toFiles returns for a null or empty name array.
     */
    public static File[] NO_FILES = new File[0];

    /**
     * Default filter used by the short traverse and findNewest overloads.
     */
    public static final FileFilter ACCEPT_ALL_FILTER = new AcceptAllFilter();

    /**
     * Diagnostic logger, written to at fine level by the delete helpers and handed out through
     * getLogger.
     */
    private static final Logger LOG = LanvotroLogger.getDiagnosticLogger("io");

    /**
     * Masked string constants, decoded when the class is initialized.
     */
    private static String[] maskedStrings = new String[] {
            "..",
            "path",
            "The paths have no common parent",
            "path",
            "file",
            "path",
            "parent",
            " must not be null",
            "Cannot delete a null file",
            " entries",
            " with ",
            "Deleting folder ",
            " is not a directory",
            " does not exist",
            ".deleted",
            "Cannot rename ",
            " to ",
            "Cannot delete ", };

    private IOUtility() {
    }

    /**
     * A null file raises IllegalArgumentException. Off Windows, links are not resolved, so a link
     * and its target give different strings. For example, "a/./b/../c" with working folder /home/u
     * gives "/home/u/a/c".
     */
    public static String getCanonicalPath(File file) {
        assertNotNull(file, maskedStrings[4]);
        if (LanvotroProperties.isWindows()) {
            try {
                return file.getCanonicalPath();
            }
            catch (IOException e) {
                return file.getAbsolutePath();
            }
        }
        else {
            // position 1: no "/./" or "/../" remain.
            // position 2: remove any redundant separator characters.
            return getCanonicalPathNL(file.getPath(), File.separatorChar);
        }
    }
     
    /**
     * Same rules as getCanonicalPath(File), but it returns a File built from the normalized path.
     */
    public static File getCanonicalFile(File file) {
        assertNotNull(file, maskedStrings[4]);
        if (LanvotroProperties.isWindows()) {
            try {
                return file.getCanonicalFile();
            }
            catch (IOException e) {
                return file.getAbsoluteFile();
            }
        }
        else {
            // position 1: no "/./" or "/../" remain.
            // position 2: remove any redundant separator characters.
            return new File(getCanonicalPathNL(file.getPath(), File.separatorChar));
        }
    }
    
    /**
     * Two nulls count as the same file through the identity check. Otherwise equality is decided
     * on normalized path strings, so off Windows a link is not equal to the file it points to.
     */
    public static boolean isSameFile(File f1, File f2) {
        if (f1 == f2) {
            return true;
        }

        if ((f1 == null) || (f2 == null)) {
            return false; // null cannot be same as not null
        }

        return getCanonicalPath(f1).equals(getCanonicalPath(f2));
    }
    
    /**
     * Walks every entry, passing only files to the callback; directories are descended but never
     * handed over.
     */
    public static void traverse(File f, Callback cb) {
        traverse(f, ACCEPT_ALL_FILTER, cb, false);
    }

    /**
     * Recursively  traverse a file or directory, calling callback's doAction
     * method for each file (and, if asked, each directory) found. 
     * Inside the traversal, doAction() returning false stops it immediately.
     * 
     * Paths that were already visited (folders compared with links resolved) are skipped,
     * so cyclical relationships do not make the traversal loop.
     * 
     */
    public static void traverse(File folder, FileFilter fileFilter, Callback cb, boolean callDoActionOnDirectories) {
        // The start folder is normalized first so that its key matches the keys built for entries
        // reached later.
        File f  = getCanonicalFile(folder.getAbsoluteFile());

        if (f.isDirectory()) {
            if (callDoActionOnDirectories) {
                // The callback's result is ignored for the root folder; returning false here does
                // not stop the walk.
                cb.doAction(f);
            }
            // One set serves the whole recursion, so a folder reached twice through links is
            // walked only once.
            Set visitedFiles = new HashSet();
            // Seeding the set with the root means a link inside the tree that points back to the
            // root is skipped.
            visitedFiles.add(getVisitedKey(f));
            
            traverseFolder(f, fileFilter, visitedFiles, callDoActionOnDirectories, cb);
        }
        else if (f.isFile()) {
            cb.doAction(f);
        }
    }

    /**
     * Returns false as soon as any callback returns false, and every caller up the recursion
     * returns at once.
     */
    private static boolean traverseFolder(File folder, FileFilter fileFilter, Set visitedFiles, 
            boolean callDoActionOnDirectories, Callback cb)
    {
        // listFiles returns null when the folder can't be listed; that case is treated as an empty
        // folder.
        File[] all = folder.listFiles(fileFilter);
        int len = all == null ? 0 : all.length;
        for (int i=0; i<len; i++) {
            // Entries are normalized the same way as the root so that their keys can be compared
            // with the set. Folders are keyed by their link-resolved path, and files by this
            // normalized path.
            File f = getCanonicalFile(all[i].getAbsoluteFile());  // Do not omit!
            // Set.add returns false for a key already present, which skips that entry and anything
            // below it.
            if (visitedFiles.add(getVisitedKey(f))) {
                if (f.isFile()) {
                    if (cb.doAction(f) == false)
                        return false;
                }
                else if (f.isDirectory()) {
                    // When asked, a directory is reported before its contents, so the callback can
                    // stop the walk before it descends.
                    if (callDoActionOnDirectories) 
                        if (cb.doAction(f) == false)
                            return false; 
                    if (traverseFolder(f, fileFilter, visitedFiles, callDoActionOnDirectories, cb) == false)
                        return false;
                }
            }
        }
        return true;
    }

    // a folder by its path with links resolved, so a link back to a folder already walked is seen as visited
    private static String getVisitedKey(File f) {
        try {
            return f.isDirectory() ? f.getCanonicalPath() : f.getPath();
        }
        catch (IOException e) {
            return f.getPath();
        }
    }

    /**
     * Copies until read returns -1. Neither stream is closed, and the caller keeps ownership of
     * both.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        assert (in != null) && (out != null);
        BufferedInputStream b_in = new BufferedInputStream(in);
        BufferedOutputStream b_out = new BufferedOutputStream(out);
        byte[] buffer = new byte[DATA_BLOCK_SIZE];

        for (int b_read = b_in.read(buffer, 0, DATA_BLOCK_SIZE); b_read > 0; b_read = b_in.read(buffer, 0,
                DATA_BLOCK_SIZE)) {
            b_out.write(buffer, 0, b_read);
        }
        // The flush is needed because the BufferedOutputStream wrapper still holds up to one block
        // of unwritten data.
        b_out.flush();
    }

    /*
     * NOTE: this is a substring test, so a folder /foo is also reported as parent of /foobar.
     */
    public static boolean isParentPath(File parent, File path) {
        assertNotNull(parent, maskedStrings[6]);
        assertNotNull(path, maskedStrings[5]);
        String parentStr = getCanonicalPath(parent);
        String parentLC = parentStr.toLowerCase();
        String pathStr = getCanonicalPath(path);
        String pathLC = pathStr.toLowerCase();
        // On Windows both paths are lowercased first, so the test ignores letter case there.
        if (!LanvotroProperties.isWindows()) {
            return pathStr.indexOf(parentStr) >= 0;
        }
        else {
            return pathLC.indexOf(parentLC) >= 0;
        }
    }

    /**
     * With includeOnlyExistingFiles set, names whose file does not exist are dropped. The result
     * can then be shorter than the input, and even empty, while keeping the input order.
     */
    public static File[] toFiles(String[] filenames, boolean includeOnlyExistingFiles)
    {
        if ((filenames != null) && (filenames.length != 0)) {
            if (!includeOnlyExistingFiles) {
                File[] ret = new File[filenames.length];
                for (int i=0; i<filenames.length; i++)
                    ret[i] = new File(filenames[i]);
                return ret;
            }
            ArrayList fileList = new ArrayList(filenames.length);
            for (int i=0; i<filenames.length; i++) {
                File f = new File(filenames[i]);
                if (f.exists())
                    fileList.add(f);
            }
            return (File[]) fileList.toArray(new File[fileList.size()]);
        }
        else {
            return NO_FILES;
        }
    }

    public static String[] getLinesFromFile(File inputFile, boolean ignoreEmptyLines, boolean trim)
            throws IOException
    {
        assert inputFile != null;
        // FileReader decodes with the platform default charset. The overload below closes the
        // reader.
        return getLinesFromFile(new LineNumberReader(new FileReader(inputFile)), ignoreEmptyLines, trim);
    }

    /**
     * The reader is closed in the finally block even when reading fails, so the caller must not
     * use it afterwards. Emptiness is tested before trimming, so a line of spaces is kept, and it
     * becomes "" when trim is set.
     */
    public static String[] getLinesFromFile(LineNumberReader reader, boolean ignoreEmptyLines, boolean trim)
            throws IOException
    {
        assert (reader != null);
        List l = new ArrayList();
        try {
            String line = reader.readLine();
            while (line != null) {
                if (!ignoreEmptyLines || line.length() > 0) {
                    l.add(trim ? line.trim() : line);
                }
                line = reader.readLine();
            }
        }
        finally {
            close(reader, true);
        }
        return StringUtility.strings(l);
    }

    /**
     * Found files are collected into the list through the callback. With depthFirst the whole tree
     * is walked; otherwise nonRecTraverse looks only at the folder's direct entries.
     */
    public static File[] getAllFiles(File rootFolder, FileFilter filter, boolean depthFirst) {
        ArrayList<File> files = new ArrayList<File>();
        Callback cb = new ReadableFileCollector(files);
        if (depthFirst) 
            traverse(rootFolder, filter, cb, false);
        else 
            nonRecTraverse(rootFolder, filter, cb, false);
        return files.toArray(new File[files.size()]);
    }

    /**
     * Calls the callback for the entries directly inside a folder, or for the file itself.
     * 
     * @param folder Folder whose entries are visited
     * @param fileFilter Filter files encountered with this filter
     * @param cb The callback
     * @param callDoActionOnDirectories whether the folder and its sub-folders are passed to the callback too
     */
    public static void nonRecTraverse(File folder, FileFilter fileFilter, Callback cb, boolean callDoActionOnDirectories)
    {
        // Unlike traverse, nothing here is recursive and no visited set is kept. Callback results
        // are ignored, so returning false does not stop the loop.
        File f = getCanonicalFile(folder);
        
        if (f.isDirectory()) {
            if (callDoActionOnDirectories) 
                cb.doAction(f);
            List<File> files = new ArrayList<File>();
            File[] fileArray = f.listFiles(fileFilter);
            // A folder that can't be listed leaves the list empty.
            if (fileArray != null) {
                files = Arrays.asList(fileArray);
            }
            int len = files.size();
            for (int i=0; i<len; i++) {
                File g = files.get(i);
                // Subfolders are reported only when the flag is set, and they are never descended.
                if (!g.isDirectory() || callDoActionOnDirectories)  
                    cb.doAction(g);
            }
        }
        else if (f.isFile()) {
            cb.doAction(f);
        }
    }

    /**
     * Missing parent folders of outFile are created first. An existing outFile is overwritten, and
     * errors raised while closing are swallowed.
     */
    public static void copyFile(File inFile, File outFile) throws IOException
    {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        
        // make sure destination folder exists
        File destParent = outFile.getParentFile();
        if (destParent != null) 
            destParent.mkdirs();
        
        try {
            fis = new FileInputStream(inFile);
            fos = new FileOutputStream(outFile);
    
            // The size is read once, before the transfer starts, and bytes are copied from
            // position 0 of the source.
            fos.getChannel().transferFrom(fis.getChannel(), 0, fis.getChannel().size());
        }
        finally {
            IOUtility.close(fis, true);
            IOUtility.close(fos, true);
        }
    }

    /**
     * Anything that is not a file is treated as a folder. A source that does not exist therefore
     * leaves an empty destFolder, because listFiles returns null and the loop runs zero times.
     */
    public static void copyRecurse(File srcFolder, File destFolder) throws IOException {
        if (srcFolder.isFile()) {
            copyFile(srcFolder, destFolder);
        }
        else {
            destFolder.mkdirs();
            File[] children = srcFolder.listFiles();
            int n = children == null ? 0 : children.length;
            for (int i=0; i<n; i++) {
                File newSrc = children[i];
                File newDst = new File(destFolder, children[i].getName());
                copyRecurse(newSrc, newDst);
            }
        }
    }
    
    /**
     * Only plain files directly inside srcFolder are copied; subfolders are skipped entirely.
     */
    public static void copyDirectoryNoRecurse(File srcFolder, File destFolder) throws IOException {
        destFolder.mkdirs();
        File[] children = srcFolder.listFiles();
        int n = children == null ? 0 : children.length;
        for (int i=0; i<n; i++) {
            if (children[i].isFile()) {
                File newSrc = children[i];
                File newDst = new File(destFolder, children[i].getName());
                copyFile(newSrc, newDst);
            }
        }
    }


    /**
     * Returns true only when f and everything below it were removed. A path that does not exist
     * returns false.
     */
    public static boolean recursiveDelete(File f)
    {
        if (f == null) {
            LOG.fine(maskedStrings[8]);
            return false;
        }

        if (f.isDirectory()) {
            File[] entries = f.listFiles();
            LOG.fine(maskedStrings[11] + f + maskedStrings[10] + (entries == null ? 0 : entries.length) + maskedStrings[9]);
            boolean ret = true;
            if (entries != null) {
                for (int i=0; i<entries.length; i++) {
                    // Children are deleted first because File.delete fails on a folder that is not
                    // empty. The non-short-circuit &= keeps deleting the remaining entries after a
                    // failure.
                    ret &= recursiveDelete(entries[i]);
                }
            }
            // The folder itself is removed only if every child was removed. If the plain delete
            // fails, the rename fallback is tried.
            return ret && (f.delete() || renameAndDelete(f));
        }
        else {
            if (f.exists()) {
                return (f.delete() || renameAndDelete(f));
            }
            else {
                // nothing to delete
                return false;
            }
        }
    }

    /**
     * Fallback when File.delete fails: the file is renamed to the fixed name in maskedStrings[14]
     * inside the same parent, or inside the current folder when there is no parent. That renamed
     * file is then deleted, and each failed step is logged.
     */
    private static boolean renameAndDelete(File f) {
        File fp = f.getParentFile();
		File del = new File((fp == null)
				? new File(".")
				: fp, maskedStrings[14]);
		if (!f.renameTo(del)) {
            LOG.fine(maskedStrings[15] + f + maskedStrings[16] + del);
            return false;
		}
		
		if (!del.delete()) {
			LOG.fine(maskedStrings[17] + del);
			return false;
		}
		
        return true;
    }

    public static File replaceExtension(File f, String newExtension) {
         return new File(replaceExtension(f.toString(), newExtension));
    }
    /**
     * A dot counts as the extension start only if it comes after the last '/' or platform
     * separator. "a/b.txt" is cut to "a/b" before newExtension is joined on, so the old dot goes
     * with the old extension. "dir.v2/readme" is left uncut.
     */
    public static String replaceExtension(String fileName, String newExtension) {
        int extensionLoc = fileName.lastIndexOf('.');
        if (extensionLoc > Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf(File.separatorChar))) {
            fileName = fileName.substring(0, extensionLoc);
        }

        return StringUtility.cat(fileName, newExtension);
    }

    /**
     * The result includes the dot. "archive.tar.gz" gives ".gz", "dir.v2/readme" gives "",
     * ".bashrc" gives ".bashrc" and "name." gives ".".
     */
    public static String getExtension(String fileName) {
        int extensionLoc = fileName.lastIndexOf('.');
        return extensionLoc <= Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf(File.separatorChar))
                ? "" : fileName.substring(extensionLoc);
    }

    public static long findNewest(File folder) {
        return findNewest(folder, ACCEPT_ALL_FILTER);
    }

    // latest modification time of the files below folder, 0 if there are none
    public static long findNewest(File folder, FileFilter fileFilter) {
        // The filter is applied to folders too, so a folder it rejects is not searched. Folders'
        // own timestamps never count, only those of files.
        File[] children = folder.listFiles(fileFilter);
        long newest = 0L;
        int n = children == null ? 0 : children.length;
        for (int i=0; i<n; i++) {
            File child = children[i];
            if (child.isDirectory())
                newest = Math.max(newest, findNewest(child, fileFilter));
            else
                newest = Math.max(newest, child.lastModified());
        }
        return newest;
    }

    /**
     * Best effort canonical form of a path without resolving links: the path is made
     * absolute, "." segments and empty segments are dropped and ".." removes the
     * preceding segment.
     * 
     * @param path the input path.
     * @param capSep the separator character.
     * @return the best effort canonical version of path.
     */
    static String getCanonicalPathNL(String path, char capSep) {
        // Null and "" are returned unchanged, without being made absolute.
        if ((path == null) || (path.length() == 0)) {
            return path;
        }
        // position 0: make path absolute if possible.
        if (path.charAt(0) != capSep) {
            // A relative path is resolved against the current working folder, so the result always
            // starts with capSep.
            path = new File(path).getAbsolutePath();
        }
        SStack sb = new SStack();
    
        int start = 0, i = 0;
    
        // position 1: no "/./" or "/../" remain.
        final char[] array = path.toCharArray();
        // Each time a separator is reached, the segment between start and i is handled. Two
        // separators in a row give an empty segment, which the i > start test skips.
        for (int n = array.length; i < n; i++) {
            if (array[i] == capSep) {
                if (i > start) {
                    int seglen = (i - start);
                    char firstchar = array[start];
                    // Test for "." which can be removed
                    if (seglen == 1 && firstchar == '.') {
                        // Nothing to do
                    }
                    // Test for ".." which will cause the previous section to be popped
                    else if (seglen == 2 && firstchar == '.' && array[start + 1] == '.') {
                        sb.pop();
                    }
                    // Any other segment is kept.
                    else {
                        sb.push(array, start, i - start);
                    }
                }
    
                // The next segment begins just after the separator.
                start = i + 1;
            }
        }
        // The last segment has no separator after it, so it is handled here once the loop ends.
        // For example, "/a/./b//c/../d" keeps a, b and d and gives "/a/b/d".
        if (i > start) {
            int seglen = (i - start);
            char firstchar = array[start];
            // Test for "." which can be removed
            if (seglen == 1 && firstchar == '.') {
                // Nothing to do
            }
            // Test for ".." which will cause the previous section to be popped
            else if (seglen == 2 && firstchar == '.' && array[start + 1] == '.') {
                sb.pop();
            }
            // Any other segment is kept.
            else {
                sb.push(array, start, i - start);
            }
        }
    
        // A trailing separator is never kept, because only segments are pushed and the leading
        // capSep is added here.
        return capSep + sb.getString(capSep);
    }

    /**
     * A null stream is ignored. When suppressException is false, an IOException from close is
     * rethrown wrapped in a RuntimeException; when it is true, the exception is dropped.
     */
    public static void close(InputStream input, boolean suppressException) {
        if (input != null) {
            try {
                input.close();
            }
            catch (IOException e) {
                if (!suppressException) 
                    throw new RuntimeException(e);
            }
        }
    }

    /**
     * Same null and exception rules as the InputStream overload.
     */
    public static void close(OutputStream output, boolean suppressException) {
        if (output != null) {
            try {
                output.close();
            }
            catch (IOException e) {
                if (!suppressException)
                    throw new RuntimeException(e);
            }
        }
    }

    public static void close(Reader reader, boolean suppressException) {
        if (reader != null) {
            try {
                reader.close();
            }
            catch (IOException e) {
                if (!suppressException)
                    throw new RuntimeException(e);
            }
        }
    }

    public static void close(Writer writer, boolean suppressException) {
        if (writer != null) {
            try {
                writer.close();
            }
            catch (IOException e) {
                if (!suppressException)
                    throw new RuntimeException(e);
            }
        }
    }

    /**
     * Same null and exception rules as the stream overloads.
     */
    public static void close(Socket socket, boolean suppressException) {
        if (socket != null) {
            try {
                socket.close();
            }
            catch (IOException e) {
                if (!suppressException) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Gives baseStr relative to refStr's folder. A null argument gives null, and a relative
     * baseStr is returned unchanged.
     */
    public static String createRelativePath(String baseStr, String refStr) {
        if (baseStr == null || refStr == null) 
            return null;
        
        File base = new File(baseStr);
        
        if (!base.isAbsolute()) 
            return baseStr;
        
        String basePath = getCanonicalPath(base);

        File ref = new File(refStr);
        String refPath = getCanonicalPath(ref);
        
        // Both naming the same existing folder yields "".
        if (base.isDirectory() && ref.isDirectory() && basePath.equals(refPath)) {
            return "";
        }
        
        // A ref that is not an existing file is treated as a folder, so a trailing separator is
        // added and its last name counts as a level to climb.
        if (!ref.isFile())
            refPath = refPath + File.separatorChar;

        // For example, base "/a/b/c.txt" and folder ref "/a/d" become "/a/b/c.txt" and "/a/d/".
        // They differ at index 3, lastCommon is 2, baseRest is "b/c.txt" and refRest is "d/". One
        // separator in refRest gives "../b/c.txt".
        int pointer = 0;
        int baseEnd = basePath.length();
        int refEnd = refPath.length();
        int lastCommon = 0;

        while (pointer < baseEnd && pointer < refEnd) {
            if (basePath.charAt(pointer) != refPath.charAt(pointer))
                break;
            else {
                char ch = basePath.charAt(pointer);
                if (ch == File.separatorChar) {
                    // A path starting with two separators keeps lastCommon at 0, so the second one
                    // is not taken as a folder boundary.
                    if (pointer == 1 && basePath.charAt(0) == File.separatorChar)
                        lastCommon = 0;
                    else
                        lastCommon = pointer;
                }
            }
            pointer++;
        }
        
        // If nothing past the root is shared (one character, or three for a drive such as "C:\"),
        // there is no useful relative form and the absolute base path is returned.
        int min = LanvotroProperties.isWindows() ? 3 : 1;
        
        if (pointer <= min) {
            return basePath;
        }

        String baseRest = basePath.substring(lastCommon + 1);
        String refRest = refPath.substring(lastCommon + 1);

        String ret = "";
        int offset = 0;

        // One parent step is added for each separator left in refRest, which is one per ref folder
        // below the common parent.
        while ((offset = refRest.indexOf(File.separatorChar, offset)) != -1) {
            offset++;
            ret += maskedStrings[0] + File.separatorChar;
        }

        ret += baseRest;
        
        return ret;
    }

    /**
     * The caller's array is changed in place: each element is replaced by its normalized file.
     * Files count as their parent folder. Each prefix ends in a separator, so "/a/b" and "/a/bc"
     * share "/a/", not "/a/b".
     */
    public static String getCommonParent(File[] files) throws IOException {
        assert (files != null) && (files.length > 0);
        String[] prefixes = new String[files.length];
        for (int i=0; i<files.length; i++) {
            File file = getCanonicalFile(files[i]);
            files[i] = file;
            if (file.isFile())
                file = getCanonicalFile(file.getParentFile());
            prefixes[i] = file.getAbsolutePath();
            if (!prefixes[i].endsWith(File.separator))
                prefixes[i] = prefixes[i] + File.separator;
        }
        String pre = prefixes[0];
        for (int i=1; i<prefixes.length; i++) {
            pre = getCommonParent(pre, prefixes[i]); 
        }
        return pre;
    }

    /**
     * Returns the prefix up to and including the last shared separator. "/a/b/" and "/a/c/" give
     * "/a/", and "/a/" and "/a/b/" also give "/a/". An IOException is raised when the two differ
     * at index 0 or 1.
     */
    public static String getCommonParent(String base, String ref) throws IOException {
        int pointer = 0;
        int baseEnd = base.length();
        int refEnd = ref.length();
        int lastCommon = 0;

        while (pointer < baseEnd && pointer < refEnd) {
            if (base.charAt(pointer) != ref.charAt(pointer))
                break;
            else {
                char ch = base.charAt(pointer);
                if (ch == File.separatorChar) {
                    if (pointer == 1 && base.charAt(0) == File.separatorChar)
                        lastCommon = 0;   // path starting with two separators
                    else 
                        lastCommon = pointer;
                }
            }
            pointer++;
        }
        if (pointer <= 1)
            throw new IOException(maskedStrings[2]);

        return base.substring(0, lastCommon + 1);
    }

    /**
     * Existence is checked before kind, so each failure carries its own message. On success the
     * normalized file is returned.
     */
    public static File checkDirectory(String path) throws IOException {
        assert !StringUtility.nullOrEmpty(path);
        File f = new File(path);
        if (!f.exists())
            throw new IOException(path + maskedStrings[13]);
        else if (!f.isDirectory())
            throw new IOException(path + maskedStrings[12]);
        else
            return getCanonicalFile(f);
    }

    /**
     * Text is decoded from input as UTF-8 and written to outFile as UTF-8. Closing the reader in
     * the finally block also closes input, and an existing outFile is overwritten.
     */
    public static void copyToTextFile(InputStream input, File outFile) throws UnsupportedEncodingException,
            FileNotFoundException, IOException
    {
        BufferedWriter writer = null;
        BufferedReader reader = null;
        try {
            // make sure destination folder exists
            File destParent = outFile.getParentFile();
            if (destParent != null)
                destParent.mkdirs();
            reader = new BufferedReader(new InputStreamReader(input, CHARSET_STR));
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outFile), CHARSET_STR));
            char[] buf = new char[DATA_BLOCK_SIZE];
            int numRead = -1;
            while ((numRead = reader.read(buf)) != -1) {
                writer.write(buf, 0, numRead);
            }
        }
        finally {
            if (reader != null)
                reader.close();
            if (writer != null)
                writer.close();
        }
    }

    public static String canonicalizePath(String path, File baseFolder) {
        return canonicalizePath(path, baseFolder, File.pathSeparatorChar);
    }

    // canonicalizes each entry of a separated path list; relative entries are resolved against baseFolder
    public static String canonicalizePath(String path, File baseFolder, char separator) {
        String[] entries = path.split(String.valueOf(separator));
        StringBuffer buf = new StringBuffer();
        for (int i=0; i<entries.length; i++) {
            String entry = entries[i];
            if (!StringUtility.nullOrEmpty(entry)) {
                File f = new File(entry);
                if (f.isAbsolute())
                    buf.append(getCanonicalFile(f)).append(separator);
                else
                    buf.append(getCanonicalFile(new File(baseFolder, f.getPath()))).append(separator);
            }
        }
        int len = buf.length();
        // Removes the separator appended after the last entry. If no entry was kept, the result is
        // "".
        return len > 0 ? buf.substring(0, len - 1) : "";
    }

    /**
     * The whole response is read into memory. The stream is closed with suppressException false,
     * so a failure to close surfaces as a RuntimeException; if getInputStream itself throws, there
     * is nothing to close.
     */
    public static byte[] loadBytesFromURL(URLConnection connection) throws IOException {
        InputStream in = null;

        try {
            in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] bytes = new byte[1024];
            int num = 0;
            while ((num = in.read(bytes)) > 0) {
                out.write(bytes, 0, num);
            }

            return out.toByteArray();
        }
        finally {
            close(in, false);
        }
    }

    public static byte[] readFileAsBytes(File file) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        FileInputStream fis = new FileInputStream(file);
        try {
            copy(fis, buf);
        }
        finally {
            // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
            // copied data afterwards.
            fis.close();
            buf.close();
        }
        byte [] bytes = buf.toByteArray();
        
        return bytes;
    }
    
    /**
     * Reads in 4096-char chunks until read returns 0 or less, and closes the reader even when
     * reading fails.
     */
    public static String readFileAsUTF8 (File file) throws IOException {
        UTF8FileReader ufr = new UTF8FileReader(file);
        char[] buf = new char[4096];
        int numRead = 0;
        StringWriter sw = new StringWriter();
        try {
            while ((numRead = ufr.read(buf)) > 0) {
                sw.write(buf, 0, numRead);
            }
        }
        finally {
            ufr.close();
        }
        return sw.toString();
    }

    /**
     * Decoding uses the platform default charset. The caller's stream is closed here, which also
     * ends the reader built on it.
     */
    public static String readString(InputStream stream) throws IOException {
        InputStreamReader sr = new InputStreamReader(stream);
        char[] buf = new char[4096];
        int numRead = 0;
        StringWriter sw = new StringWriter();
        try {
            while ((numRead = sr.read(buf)) > 0) {
                sw.write(buf, 0, numRead);
            }
        }
        finally {
            stream.close();
        }
        return sw.toString();
    }
        
    public static void writeFile(byte[] bytes, File file) throws IOException {
        writeFile(new ByteArrayInputStream(bytes), file);
    }
    
    /**
     * A null input returns without creating the file. The absolute form gives a non-null parent
     * for any path other than a root, and that parent is created when missing. The output stream
     * and inputData are both closed here.
     */
    public static void writeFile(InputStream inputData, File path) throws IOException {
        if (inputData == null) {
            return;
        }
        final File f = path.getAbsoluteFile();
        // make sure the parent folder exists
        f.getParentFile().mkdirs();
        BufferedOutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(f));
            copy(inputData, out);
        }
        finally {
            if (out != null)
                close(out, true);
            inputData.close();
        }
    }

    /**
     * Order is kept. A null element raises IllegalArgumentException through getCanonicalPath.
     */
    public static String[] toCanonicalPaths(File[] paths) {
        String[] ret = new String[paths.length];
        for (int i=0; i<ret.length; i++) {
            ret[i] = getCanonicalPath(paths[i]);
        }
        return ret;
    }

    /**
     * Same as the File[] overload, applied to path strings.
     */
    public static String[] toCanonicalPaths(String[] paths) {
        String[] ret = new String[paths.length];
        for (int i=0; i<ret.length; i++) {
            ret[i] = getCanonicalPath(paths[i]);
        }
        return ret;
    }

    /**
     * Runs ClassLocationAction through AgPolicy.doPrivilegedAction; whatever that returns is cast
     * to File.
     */
    public static File getFile(final Class cls) {
        File ret = (File)AgPolicy.doPrivilegedAction(new ClassLocationAction(cls));
        return ret;
    }
    
    /**
     * Runs ResourceLocationAction through AgPolicy.doPrivilegedAction and casts its result to
     * File.
     */
    public static File getFile(final URL baseUrl, final String path) {
        File ret = (File)AgPolicy.doPrivilegedAction(new ResourceLocationAction(baseUrl, path));
        return ret;
    }
    
    /**
     * Each entry is resolved under destination and checked before anything is written for it. A
     * name such as "../x" that resolves outside destination aborts with IOException; entries
     * handled before it stay on disk.
     */
    public static void unzipAll(File destination, ZipFile zip) throws IOException {
        for (Enumeration en = zip.entries(); en.hasMoreElements();) {
            ZipEntry entry = (ZipEntry) en.nextElement();
            final File entryFile = new File(destination, entry.getName());
            if (!isInsideFolder(destination, entryFile))
                throw new IOException("Zip entry is outside the destination folder: " + entry.getName());
            if (entry.isDirectory())
                entryFile.mkdirs();
            else {
                // Parent folders are created here because an archive may list a file before, or
                // without, its folder entry.
                entryFile.getParentFile().mkdirs();
                writeFile(zip.getInputStream(entry), entryFile);
            }
        }
    }

    /**
     * Uses the JDK's link-resolving canonical paths on every platform. The appended separator
     * keeps "/dest2/x" from counting as inside "/dest", and the second test accepts the folder
     * itself.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String path = file.getCanonicalPath();
        if (!base.endsWith(File.separator))
            base = base + File.separator;
        return path.startsWith(base) || (path + File.separator).equals(base);
    }

    /**
     * The caller owns the returned reader and must close it.
     */
    public static InputStreamReader getUTF8InputStreamReader(File file) throws UnsupportedEncodingException,
            FileNotFoundException {
        return new InputStreamReader(new FileInputStream(file), CHARSET_STR);
    }

    /**
     * An existing file is truncated. The caller owns the writer and must close it.
     */
    public static OutputStreamWriter getUTF8OutputStreamWriter(File file) throws UnsupportedEncodingException,
            FileNotFoundException {
        return new OutputStreamWriter(new FileOutputStream(file), CHARSET_STR);
    }
    
    /**
     * The message is argumentName followed by maskedStrings[7], for example "file must not be
     * null".
     */
    private static void assertNotNull(Object arg, String argumentName) {
        if (arg == null) {
            throw new IllegalArgumentException(argumentName + maskedStrings[7]);
        }
    }
    
    /**
     * Same rules as getCanonicalPath(File), applied to a path string; a null path raises
     * IllegalArgumentException.
     */
    public static String getCanonicalPath(String path) {
        assertNotNull(path, maskedStrings[1]);
        if (LanvotroProperties.isWindows()) {
            try {
                return new File(path).getCanonicalPath();
            }
            catch (IOException e) {
                return new File(path).getAbsolutePath();
            }
        }
        else {
            // position 1: no "/./" or "/../" remain.
            // position 2: remove any redundant separator characters.
            return getCanonicalPathNL(path, File.separatorChar);
        }
    }

    /**
     * Same rules as getCanonicalFile(File), applied to a path string.
     */
    public static File getCanonicalFile(String path) {
        assertNotNull(path, maskedStrings[3]);
        if (LanvotroProperties.isWindows()) {
            File file = new File(path);
            try {
                return file.getCanonicalFile();
            }
            catch (IOException e) {
                return file.getAbsoluteFile();
            }
        }
        else {
            // position 1: no "/./" or "/../" remain.
            // position 2: remove any redundant separator characters.
            return new File(getCanonicalPathNL(path, File.separatorChar));
        }
    }
    
    /**
     * The whole file is read with one readFully into an array sized from the file length at open
     * time. readFully throws EOFException if fewer bytes arrive.
     */
    public static byte[] whole( File path )
    throws IOException
    {
        RandomAccessFile raf = new RandomAccessFile( path, "r" );
        byte[] w;
        try {
            w = new byte[(int) raf.length()];
            raf.readFully( w );
        }
        finally {
            raf.close();
        }

        return w;
    }  // end whole
    
    /**
     * depthFirst goes both to the filter and to getAllFiles, which uses it to pick a full
     * recursive walk or a single-level listing.
     */
    public static File[] getAllFilesWithExtension(File rootFolder, String extension, boolean depthFirst) {
        assert !StringUtility.nullOrEmpty(extension);
        return getAllFiles(rootFolder, new ExtensionFilter(depthFirst, extension), depthFirst);
    }

    // gives LOG to the classes outside this file
    static Logger getLogger() {
        return LOG;
    }
    
    private static char[] toMaskedChars(String s) {
        char[] ret = s.toCharArray();
        if (ret.length < 2) {
            ret[0] ^= 0x2C;
        }
        return ret;
    }
    
    private static String unmaskString(char[] o) {
        char[] chars = o;
        for (int i=0, n=chars.length; i<n; i++) {
            // the mask cycles with the position
            char mask = 0x2C;
            switch(i % 5) {
            case 0: mask = 0x57;
            break;
            case 1: mask = 0x79;
            break;
            case 2: mask = 0x07;
            break;
            case 3: mask = 0x15;
            break;
            case 4: mask = 0x2C;
            break;
          }
          chars[i] ^= mask;
        }
        return new String(chars).intern();
    }
    
  }
