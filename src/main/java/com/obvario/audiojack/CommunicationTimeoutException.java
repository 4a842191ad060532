package com.obvario.audiojack;

/**
 * Thrown when the reader did not answer in time.
 */
public class CommunicationTimeoutException extends ReaderException {

    private static final long serialVersionUID = 1L;

    public CommunicationTimeoutException(String message) {
        super(message);
    }
}
