package com.lanvotro.common.util;

import java.io.File;

/**
 * An XML document does not have the content expected of it.
 */
public class XMLException extends Exception {

    public XMLException(String message) {
        super(message);
    }

    /**
     * @param file the file that holds the document; named in the message
     */
    public XMLException(String message, File file) {
        super(message + " (" + file.getPath() + ")");
    }
}
