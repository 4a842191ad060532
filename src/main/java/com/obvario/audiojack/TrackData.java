package com.obvario.audiojack;

/**
 * This class represents track data read from audio jack readers.
 */
public abstract class TrackData {

    /**
     * The error flags are separate bits, so one code may carry several; test them with &.
     */
    public static final int TRACK_ERROR_SUCCESS = 0x00;
    public static final int TRACK_ERROR_SS      = 1;
    public static final int TRACK_ERROR_ES      = 2;
    public static final int TRACK_ERROR_LRC     = 4;
    public static final int TRACK_ERROR_PARITY  = 8;

    /**
     * mBatteryStatus holds -1 when no status was reported.
     */
    public static final int BATTERY_STATUS_LOW  = 0;
    public static final int BATTERY_STATUS_FULL = 1;

    protected int mBatteryStatus;

    protected int mTrack1Length;
    protected int mTrack1ErrorCode;

    protected int mTrack2Length;
    protected int mTrack2ErrorCode;

    /**
     * Constructor of the <code>TrackData</code> base class.
     */
    public TrackData() {
        mBatteryStatus = -1;
    }

    /**
     * Constructor of the <code>TrackData</code> base class with the byte
     * array.
     *
     * @param response  the response.
     */
    public TrackData(byte[] response) {
        // This runs the subclass override before the subclass's field initializers and constructor
        // body. An override must not depend on state set there, and fields it sets must have no
        // initializers.
        mBatteryStatus = -1;
        fromByteArray(response, 0, response.length);
    }

    /**
     * Constructor of the <code>TrackData</code> base class with the byte
     * array and the array's offset and byte count.
     *
     * @param response   the response.
     * @param offset     the offset in the array.
     * @param byteCount  the byte count in the array.
     */
    public TrackData(byte[] response, int offset, int byteCount) {
        mBatteryStatus = -1;
        fromByteArray(response, offset, byteCount);
    }

    public abstract void fromByteArray(byte[] response, int offset, int byteCount);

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
     * Returns the battery status.
     *
     * @return the battery status.
     */
    public int getBatteryStatus() {
        return mBatteryStatus;
    }

    /**
     * Returns the length of track 1.
     *
     * @return the length of track 1.
     */
    public int getTrack1Length() {
        return mTrack1Length;
    }

    /**
     * Returns the error code of track 1.
     *
     * @return the error code of track 1.
     */
    public int getTrack1ErrorCode() {
        return mTrack1ErrorCode;
    }

    /**
     * Returns the length of track 2.
     *
     * @return the length of track 2.
     */
    public int getTrack2Length() {
        return mTrack2Length;
    }

    /**
     * Returns the error code of track 2.
     *
     * @return the error code of track 2.
     */
    public int getTrack2ErrorCode() {
        return mTrack2ErrorCode;
    }
}
