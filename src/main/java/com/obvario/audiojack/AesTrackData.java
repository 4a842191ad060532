package com.obvario.audiojack;

/**
 * The AES track data. The 128-byte track data block can be retrieved using
 * <code>getTrackData</code> method.
 */
public class AesTrackData extends TrackData {

    private byte[] trackData;

    /**
     * Creates a new instance of AesTrackData.
     */
    public AesTrackData() {
    }

    /**
     * Creates a new instance of AesTrackData by passing a byte array that represents the encrypted
     * track data.
     *
     * @param aesTrackData The encrypted track data.
     */
    public AesTrackData(final byte[] aesTrackData) {
        super(aesTrackData);
    }

    /**
     * Creates a new instance of AesTrackData by passing a byte array that represents the encrypted
     * track data.
     *
     * @param aesTrackData The encrypted track data.
     * @param offset The starting offset of the track data.
     * @param byteCount The byte count of the track data.
     */
    public AesTrackData(final byte[] aesTrackData, final int offset, final int byteCount) {
        super(aesTrackData, offset, byteCount);
    }

    /**
     * Parses a byte array that represents the encrypted track data. Invalid input is ignored.
     *
     * @param aesTrackData The encrypted track data.
     * @param offset The starting offset of the track data.
     * @param byteCount The byte count of the track data.
     */
    @Override
    public void fromByteArray(final byte[] aesTrackData, final int offset, final int byteCount) {
        // On rejected input every field keeps its previous value, so getTrackData stays null until
        // a valid block is parsed.
        if (aesTrackData == null || offset < 0 || byteCount < 136 ||
                offset + byteCount > aesTrackData.length) {
            return;
        }

        // Extract track data
        trackData = new byte[128];
        System.arraycopy(aesTrackData, offset + 4, trackData, 0, trackData.length);

        // Battery status
        mBatteryStatus = aesTrackData[offset + 133] & 0xFF;

        // Track 1 length
        if ((aesTrackData[offset + 134] & 0x80) != 0) {
            // A set high bit means the byte is an error code, not a length; the length then falls
            // back to the track maximum, e.g. 0x81 gives code 0x81 and length 79.
            mTrack1Length = 0x4F; // 79 chars
            mTrack1ErrorCode = aesTrackData[offset + 134] & 0xFF;
        } else {
            mTrack1Length = aesTrackData[offset + 134] & 0xFF;
            mTrack1ErrorCode = 0;
        }

        // Track 2 length
        if ((aesTrackData[offset + 135] & 0x80) != 0) {
            mTrack2Length = 0x28; // 40 chars
            mTrack2ErrorCode = aesTrackData[offset + 135] & 0xFF;
        } else {
            mTrack2Length = aesTrackData[offset + 135] & 0xFF;
            mTrack2ErrorCode = 0;
        }

    }

    /**
     * Gets the track data block.
     *
     * @return The track data, or null if no valid track data has been parsed.
     */
    public byte[] getTrackData() {
        return trackData;
    }

}
