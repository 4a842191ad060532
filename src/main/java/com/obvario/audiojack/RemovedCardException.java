package com.obvario.audiojack;

/**
 * Thrown when the card was removed from the slot.
 */
public class RemovedCardException extends ReaderException {

    private static final long serialVersionUID = 1L;

    public RemovedCardException(String message) {
        super(message);
    }
}
