package com.obvario.audiojack;

/**
 * Collects the decoded bytes into response frames: a start byte, a two-byte big-endian length N
 * of what follows the header (the check-sum included) and N bytes.
 */
class ByteFramer {

    private static final int START_BYTE = 0x23;
    private static final int MAX_LENGTH = 300;

    private byte[] buffer = new byte[3 + MAX_LENGTH];
    private int count;
    private int length;
    private boolean received;

    ByteFramer() {
    }

    /**
     * Called once per block of recorded samples: a partial frame is dropped when no byte came
     * since the previous call.
     */
    void endOfBlock() {
        if (!received) {
            count = 0;
        }
        received = false;
    }

    /**
     * Adds a byte (0 to 255). Returns the whole frame on the byte that completes it, else null.
     */
    byte[] addByte(int b) {
        received = true;
        if (count == 0 && b != START_BYTE) {
            return null;
        }
        buffer[count++] = (byte) b;
        if (count == 3) {
            length = ((buffer[1] & 0xFF) << 8) | (buffer[2] & 0xFF);
            if (length < 2 || length > MAX_LENGTH) {
                count = 0;
            }
            return null;
        }
        if (count > 3 && count == 3 + length) {
            byte[] frame = new byte[count];
            System.arraycopy(buffer, 0, frame, 0, count);
            count = 0;
            return frame;
        }
        return null;
    }
}
