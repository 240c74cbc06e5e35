package com.lanvotro.common.stacktrace;

/**
 * Specifies an interface to query the values of a stack frame.
 * 
 * @see ParsedStackTrace
 */
public interface StackFrame {

    public String getClassName();

    public String getMethodName();

    public String getFileName();

    public int getLineNumber();

    public String getSourceLocation();
}
