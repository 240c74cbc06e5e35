package com.lanvotro.common.util;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts files/directories satisfying a particular extension, with the option of accepting all
 * directories.
 */
class ExtensionFilter implements FileFilter
{
    private final boolean includeSubDirectories;

    private final String extension;

    ExtensionFilter(boolean includeSubDirectories, String extension)
    {
        this.includeSubDirectories = includeSubDirectories;
        this.extension = extension;
    }

    public boolean accept(File file)
    {
        // The suffix match is case-sensitive: with ".jar", the name "a.JAR" is rejected. When
        // includeSubDirectories is set, every directory is accepted whatever its name.
        return (includeSubDirectories && file.isDirectory()) || file.getName().endsWith(extension);
    }
}
