package com.lanvotro;

/**
 * An unchecked exception for a state that Lanvotro code should never reach.
 */
public class InternalException extends RuntimeException {

    public InternalException(String message) {
        super(message);
    }
}
