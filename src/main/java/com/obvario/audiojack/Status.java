package com.obvario.audiojack;

/**
 * This class represents the current status of audio jack readers.
 *
 */
public class Status {

    /**
     * Both values are unsigned bytes, 0 to 255. They keep their previous values (0 after
     * construction) when the arguments fail the check.
     */
    private int batteryLevel;
    private int sleepTimeout;

    /**
     * Constructor of the <code>Status</code> class.
     */
    public Status() {
        batteryLevel = 0;
        sleepTimeout = 0;
    }

    /**
     * Constructor of the <code>Status</code> class with the byte array.
     *
     * @param response  the response.
     */
    public Status(byte[] response) {
        // A null array is not accepted here, since response.length is read before any null check.
        fromByteArray(response, 0, response.length);
    }

    /**
     * Constructor of the <code>Status</code> class with the byte array and its
     * offset and byte count.
     *
     * @param response   the response.
     * @param offset     the offset in the array.
     * @param byteCount  the byte count in the array.
     */
    public Status(byte[] response, int offset, int byteCount) {
        fromByteArray(response, offset, byteCount);
    }

    /**
     * Parses the response from the audio jack reader and initializes the
     * attributes in this class.
     *
     * @param response  the response.
     */
    public void fromByteArray(byte[] response) {
        fromByteArray(response, 0, response.length);
    }

    /**
     * Parses the response from the audio jack reader and initializes the
     * attributes in this class.
     *
     * @param response   the response.
     * @param offset     the offset in the array.
     * @param byteCount  the byte count in the array.
     */
    public void fromByteArray(byte[] response, int offset, int byteCount) {
        /* Parse only if the parameters are correct */
        if ((response != null) && (offset >= 0) && (byteCount >= 6) &&
                ((offset + byteCount) <= response.length)) {
            /* Battery level and sleep timeout are at offset + 4 and offset + 5 */
            batteryLevel = response[offset + 4] & 0xFF;
            // byteCount must be at least 6 so that offset + 5 lies inside the counted bytes.
            sleepTimeout = response[offset + 5] & 0xFF;
        }
    }

    /**
     * Returns the battery level.
     *
     * @return the battery level.
     */
    public int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * Returns the sleep timeout.
     *
     * @return the sleep timeout.
     */
    public int getSleepTimeout() {
        return sleepTimeout;
    }
}
