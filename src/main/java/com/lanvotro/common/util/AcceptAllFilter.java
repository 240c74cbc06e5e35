/*
 * FileFilter that accepts every file and directory, filtering nothing out.
 */
package com.lanvotro.common.util;

import java.io.File;
import java.io.FileFilter;

class AcceptAllFilter implements FileFilter {
    public boolean accept(File file) {
        return true;
    }
}
