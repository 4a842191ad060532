package com.obvario.audiojack;

/**
 * Thrown when the reader reported a communication error.
 */
public class CommunicationErrorException extends ReaderException {

    private static final long serialVersionUID = 1L;

    public CommunicationErrorException(String message) {
        super(message);
    }
}
