package com.obvario.audiojack;

/**
 * Thrown when the slot is not in the state that the call needs.
 */
public class InvalidDeviceStateException extends ReaderException {

    private static final long serialVersionUID = 1L;

    public InvalidDeviceStateException(String message) {
        super(message);
    }
}
