package com.obvario.audiojack;

/**
 * A command frame waiting in the reader's request queue for the audio output.
 */
class RequestItem {

    private byte[] frame;

    RequestItem() {
    }

    /** Sets the frame to send. */
    void setFrame(byte[] frame) {
        this.frame = frame;
    }

    /** Returns the frame to send. */
    byte[] getFrame() {
        return frame;
    }
}
