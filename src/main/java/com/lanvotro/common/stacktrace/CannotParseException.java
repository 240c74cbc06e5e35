/*
 * Checked parse-failure exception that keeps the unparsed text beside its message, returned by
 * getTrace.
 */
package com.lanvotro.common.stacktrace;

public class CannotParseException extends Exception {
    private String stackTrace;

    public CannotParseException(String message, String stackTrace) {
        super(message);
        this.stackTrace = stackTrace;
    }

    public String getTrace() {
        return stackTrace;
    }

}
