package com.lanvotro.common.util;

import java.io.File;
import java.util.ArrayList;

/**
 * Class which adds a file to a list if that file
 * is readable.
 */
class IOUtilityClosure implements Callback {
    private final ArrayList files;

    IOUtilityClosure(ArrayList files) {
        this.files = files;
    }

    public boolean doAction(File file) {
        if (file.canRead()) {
            files.add(file);
        }
        return true;
    }
}
