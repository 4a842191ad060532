package com.obvario.audiojack;

/**
 * Thrown when the request queue is full.
 */
public class RequestQueueFullException extends ReaderException {

    private static final long serialVersionUID = 1L;

    public RequestQueueFullException(String message) {
        super(message);
    }
}
