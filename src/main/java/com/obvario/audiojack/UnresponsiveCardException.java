package com.obvario.audiojack;

/**
 * Thrown when the card does not answer.
 */
public class UnresponsiveCardException extends ReaderException {

    private static final long serialVersionUID = 1L;

    public UnresponsiveCardException(String message) {
        super(message);
    }
}
