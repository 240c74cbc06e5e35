package com.lanvotro.common.util;

import java.io.File;
import java.util.ArrayList;

/**
 * Class which adds a file to a list if that file
 * is readable.
 */
class ReadableFileCollector implements Callback {
    private final ArrayList files;

    ReadableFileCollector(ArrayList files) {
        this.files = files;
    }

    /**
     * Returns true for every file, readable or not. Unreadable files are simply left out of the
     * list.
     */
    public boolean doAction(File file) {
        if (file.canRead()) {
            files.add(file);
        }
        return true;
    }
}
