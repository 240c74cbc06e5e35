package com.lanvotro.common.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipOutput {
    private final ZipOutputStream zos;
    /**
     * This is a static method to provide easy access to the functionality
     * of this class.  Zip everything under the dir.
     * @param zipFile
     * @param dir
     * @param compressionLevel
     * @param flatten if true, entries keep their full canonical paths
     *        instead of paths relative to dir
     * @throws java.io.IOException
     */
    public static void zipAll(File zipFile, File dir, int compressionLevel, boolean flatten) throws IOException {
        assert zipFile != null;
        assert dir != null;
        zipAll(new ZipOutput(new FileOutputStream(zipFile), compressionLevel), dir, null, flatten);
    }

    /**
     * This is a static method to provide easy access to the functionality
     * of this class.  Zip everything under the dir, including subdirs,
     * limited to those accepted by a file filter.
     * @param zipFile
     * @param dir
     * @param compressionLevel
     * @param fileFilter
     * @param flatten if true, entries keep their full canonical paths
     *        instead of paths relative to dir
     * @throws java.io.IOException
     */
    public static void zipAll(File zipFile, File dir, int compressionLevel, FileFilter fileFilter, boolean flatten)
            throws IOException {
        assert zipFile != null;
        assert dir != null;
        zipAll(new ZipOutput(new FileOutputStream(zipFile), compressionLevel), dir, fileFilter, flatten);
    }

    /**
     * This is a static method to provide easy access to the functionality
     * of this class.  Zip everything under the dir.
     * @param zipFile
     * @param dir
     * @param flatten if true, entries keep their full canonical paths
     *        instead of paths relative to dir
     * @throws java.io.IOException
     */
    public static void zipAll(File zipFile, File dir, boolean flatten) throws IOException {
        zipAll(zipFile, dir, null, flatten);
    }

    /**
     * This is a static method to provide easy access to the functionality
     * of this class. Zip everything under the dir, including subdirs,
     * limited to those accepted by a file filter.
     * @param zipFile
     * @param dir
     * @param fileFilter
     * @param flatten if true, entries keep their full canonical paths
     *        instead of paths relative to dir
     * @throws java.io.IOException
     */
    public static void zipAll(File zipFile, File dir, FileFilter fileFilter, boolean flatten) throws IOException {
        assert zipFile != null;
        assert dir != null;
        final ZipOutput zipOutput = new ZipOutput(new FileOutputStream(zipFile));
        zipAll(zipOutput, dir, fileFilter, flatten);
    }

    private static void zipAll(ZipOutput zipOutput, File topDir, FileFilter fileFilter, boolean flatten)
            throws IOException {
        try {
            zipOutput.zipAll(topDir, getRootDirectoryPath(flatten, topDir), fileFilter);
        } finally {
            zipOutput.close();
        }
    }

    private static String getRootDirectoryPath(boolean flatten, File topDir) {
        if (flatten) {
            return null;
        }
        // deal with win/unix mismatches for '\' as '/'
        String rootPath = IOUtility.getCanonicalPath(topDir).replace('\\', '/');
        if (!rootPath.endsWith("/")) {
            rootPath += "/";
        }
        return rootPath;
    }

    /**
     * Zip all files within this directory, including subdirs.  The zipped
     * files will have a path that is relative to the root.
     * @param dir
     * @param root
     * @throws java.io.IOException
     */
    public void zipAll(File dir, String root) throws IOException {
        zipAll(dir, root, null);
    }

    /**
     * Zip all files within this directory, including subdirs, limited to
     * those accepted by a file filter.  The zipped
     * files will have a path that is relative to the root.
     * @param dir
     * @param root
     * @param fileFilter
     * @throws java.io.IOException
     */
    public void zipAll(File dir, String root, FileFilter fileFilter) throws IOException {
        // basic validation
        if (!dir.exists() || !dir.isDirectory() || !dir.canRead()) {
            throw new IOException(decodedStrings[1] + dir.getAbsolutePath());
        }
        // do a simple parent check so we don't zip anything outside of the
        // specified root dir.
        if (root != null && !IOUtility.isParentPath(new File(root), dir)) {
            throw new IOException(dir.getAbsolutePath() + decodedStrings[0] + root);
        }

        File[] files;
        if (fileFilter == null) {
            files = dir.listFiles();
        } else {
            files = dir.listFiles(fileFilter);
        }

        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.exists()) {
                if (file.isFile()) {
                    add(file, root);
                } else {
                    if (file.isDirectory()) {
                        zipAll(file, root, fileFilter);
                    }
                }
            }
        }
    }

    /**
     * Add a file to the current zip file.  The entry name is the file's
     * canonical path relative to the specified root path, or the whole
     * canonical path if the root path is null.
     * @param entry
     * @param rootPath
     * @throws java.io.IOException
     */
    public void add(File entry, String rootPath) throws IOException {
        // deal with win/unix mismatches for '\' as '/'
        String name = IOUtility.getCanonicalPath(entry).replace('\\', '/');

        if (rootPath != null) {
            name = name.substring(rootPath.length());
        }

        add(name, entry);
    }

    public ZipOutput(OutputStream os) {
        assert os != null;
        zos = new ZipOutputStream(os);
    }

    public ZipOutput(OutputStream os, int compressionLevel) {
        this(os);
        zos.setLevel(compressionLevel);
    }

    /**
     * Add an inputStream to this zip under the given name.
     * @param name
     * @param stream
     * @throws java.io.IOException
     */
    public void add(String name, InputStream stream) throws IOException {
        add(new ZipEntryUint(name, stream));
    }

    /**
     * Add a file to the current zip file under the given name.
     * @param name
     * @param file
     * @throws java.io.IOException
     */
    public void add(String name, File file) throws IOException {
        add(new ZipEntryUint(name, file));
    }

    public void add(ZipEntryUint entry) throws IOException {
        InputStream input = entry.getInputStream();
        if (input != null) {
            final ZipEntry ze = new ZipEntry(entry.name);
            if (entry.time > 0) {
                ze.setTime(entry.time);
            }
            try {
                zos.putNextEntry(ze);
                IOUtility.copy(input, zos);
            } finally {
                input.close();
            }
            zos.closeEntry();
        }
    }

    public void close() throws IOException {
        zos.close();
    }

    public static class ZipEntryUint {
        final String name;
        long time = -1;
        private final InputStream stream;
        private final File inputFile;

        public ZipEntryUint(String name, File file) {
            assert !StringUtility.nullOrEmpty(name);
            assert file != null;
            this.name = name.replace('\\', '/');
            if (file.exists() && file.isFile() && file.canRead()) {
                this.inputFile = file;
                this.time = file.lastModified();
            } else {
                inputFile = null;
            }
            stream = null;
        }

        public ZipEntryUint(String name, InputStream input) {
            assert !StringUtility.nullOrEmpty(name);
            assert input != null;
            this.name = name;

            this.inputFile = null;
            this.stream = input;
        }

        InputStream getInputStream() {
            if (stream != null) {
                return stream;
            }
            if (inputFile != null) {
                try {
                    return new BufferedInputStream(new FileInputStream(inputFile));
                } catch (FileNotFoundException fnfe) {
                    return null;
                }
            }
            return null;
        }

        public int hashCode() {
            return name.hashCode();
        }

        public boolean equals(Object obj) {
            if (obj != null && (obj instanceof ZipEntryUint)) {
                return name.equals(((ZipEntryUint)obj).name);
            } else {
                return false;
            }
        }
    }

    private static final String[] decodedStrings = new String[] {
            " is not inside ", // 0
            "Cannot read the folder " // 1
            };

    // first step of decoding an obfuscated string constant
    private static char[] toXorChars(String s) {
        char[] xca = s.toCharArray();
        if (xca.length < 2) {
            xca[0] ^= (char) 0x55;
        }
        return xca;
    }

    // xors the characters with a repeating five-value key and interns the result
    private static String xorDecode(char[] xca) {
        char[] xcb = xca;
        char xcode = (char) 0;
        for (int ix = 0, xs = 0, xl = xcb.length; ix < xl; ix++) {
            switch ((xs + ix) % 5) {
                case 0: xcode = (char) 0x5d; break;
                case 1: xcode = (char) 0x05; break;
                case 2: xcode = (char) 0x05; break;
                case 3: xcode = (char) 0x0a; break;
                default: xcode = (char) 0x55;
            }
            xcb[ix] ^= xcode;
        }
        return new String(xcb).intern();
    }
}
