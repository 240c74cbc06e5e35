package com.lanvotro.common.util;

import java.io.File;

/**
 * Callback invoked with a File to process.
 */
public interface Callback
{
    /**
     * Called for a file to process.
     * @param file the File to process
     * @return the result of the action
     */
    boolean doAction(File file);
}
