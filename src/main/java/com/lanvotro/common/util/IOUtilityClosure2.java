package com.lanvotro.common.util;

import java.io.File;
import java.io.FileFilter;

class IOUtilityClosure2 implements FileFilter {
    public boolean accept(File file) {
        return true;
    }
}
