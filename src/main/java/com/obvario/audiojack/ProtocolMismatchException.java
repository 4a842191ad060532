package com.obvario.audiojack;

/**
 * Thrown when the card offers none of the preferred protocols.
 */
public class ProtocolMismatchException extends ReaderException {

    private static final long serialVersionUID = 1L;

    public ProtocolMismatchException(String message) {
        super(message);
    }
}
