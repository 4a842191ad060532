package com.obvario.audiojack;

/**
 * The base of the exceptions that the reader's card calls throw.
 */
public class ReaderException extends Exception {

    private static final long serialVersionUID = 1L;

    public ReaderException(String message) {
        super(message);
    }
}
