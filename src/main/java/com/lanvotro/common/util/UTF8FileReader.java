package com.lanvotro.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * A reader of a file encoded in UTF-8.
 */
public class UTF8FileReader extends InputStreamReader {

    public UTF8FileReader(File file) throws IOException {
        super(new FileInputStream(file), "UTF-8");
    }
}
