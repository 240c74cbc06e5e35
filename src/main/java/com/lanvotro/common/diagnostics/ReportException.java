package com.lanvotro.common.diagnostics;

/**
 * Thrown when a diagnostics report cannot be read.
 */
public class ReportException extends Exception {
    public ReportException(String message) {
        super(message);
    }

    public ReportException(String message, Throwable cause) {
        super(message, cause);
    }
}
