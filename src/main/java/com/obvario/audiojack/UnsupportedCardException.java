package com.obvario.audiojack;

/**
 * Thrown when the reader does not support the card.
 */
public class UnsupportedCardException extends ReaderException {

    private static final long serialVersionUID = 1L;

    public UnsupportedCardException(String message) {
        super(message);
    }
}
