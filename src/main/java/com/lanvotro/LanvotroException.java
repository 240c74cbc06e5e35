package com.lanvotro;

/**
 * An unchecked exception raised by Lanvotro code for a failure that a
 * user can act on; its message is meant to be shown as it is.
 */
public class LanvotroException extends RuntimeException {

    public LanvotroException(String message) {
        super(message);
    }
}
