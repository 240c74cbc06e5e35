package com.lanvotro.common.util;

/**
 * A set of exit codes...
 */
public interface ExitCode
{
    /**
     * An unrecognized option was given.
     */
    int UNRECOGNIZED_OPTION = 101;
    /**
     * An unhandled Java exception such as <code>NullPointerException</code> occurred.
     */
    int UNHANDLED_EXCEPTION = 102;
    /**
     * For some reason, the connection to the server has been lost. 
     */
    int LOST_CONNECTION = 103;
    /**
     * A user has requested that the current session be shut down.
     */
    int DISPOSAL_REQUESTED = 104;
    /** The session was invoked with the "one-wash" feature enabled. */
    int ONE_WASH = 105;
    /** A connection with the server was not established. */
    int NO_CONNECTION = 106;
    /** The configuration of project is not sufficient for testgen. */
    int PROJECT_CONFIGURATION_PROBLEM = 107;
    /** The license is invalid in some way. */
    int INVALID_LICENSE = 108;
    /** An unhandled LanvotroException occurred. */
    int UNHANDLED_LANVOTRO_EXCEPTION = 109;
    /** An intentional (expected) shutdown occurred. */
    int EXPECTED_FAILURE = 110;
    /** The control thread died and there's no reason to continue. */
    int CONTROL_THREAD_DIED = 111;
    /** There was a problem communicating with the control thread. */
    int CONTROL_THREAD_IOX = 112;
    /** Time expired. */
    int TIME_EXPIRED = 113;
    
    int FILE_NAME_TOO_LONG_FOR_WINDOWS = 114;
    int OUT_OF_MEMORY = 115;
    /** The JVM was interrupted. */
    int INTERRUPTED = 116;
}
