package com.obvario.audiojack;

/**
 * Thrown when the card did not answer a command in time.
 */
public class CardTimeoutException extends ReaderException {

    private static final long serialVersionUID = 1L;

    public CardTimeoutException(String message) {
        super(message);
    }
}
