package com.obvario.audiojack;

import java.io.UnsupportedEncodingException;

/**
 * This class represents DUKPT track data read from audio jack readers.
 */
public class DukptTrackData extends TrackData {

    /**
     * Keep these fields without initializers: the superclass constructor calls fromByteArray
     * before this class's initializers would run, so an initializer would wipe the parsed values.
     */
    private byte[] track1Data;
    private byte[] track1Mac;
    private byte[] track2Data;
    private byte[] track2Mac;

    /**
     * After the no-argument constructor these are null, not empty; they become empty strings once
     * a parse with valid arguments runs.
     */
    private String track1MaskedData;
    private String track2MaskedData;

    private byte[] keySerialNumber;

    /**
     * Constructor of the <code>DukptTrackData</code> class.
     */
    public DukptTrackData() {
        super();
    }

    /**
     * Constructor of the <code>DukptTrackData</code> class with the byte
     * array.
     *
     * @param response  the response.
     */
    public DukptTrackData(byte[] response) {
        super(response);
    }

    /**
     * Constructor of the <code>DukptTrackData</code> class with the byte
     * array and the array's offset and byte count.
     *
     * @param response  the response.
     * @param offset    the offset in the array.
     * @param byteCount the byte count in the array.
     */
    public DukptTrackData(byte[] response, int offset, int byteCount) {
        super(response, offset, byteCount);
    }

    /**
     * Layout from offset + 4: data bitmap, track 1 block (bit 0x01), track 2 block (bit 0x02), one
     * skipped byte, battery status, track 1 length, masked track 1 (bit 0x04), track 2 length,
     * masked track 2 (bit 0x08), then a 10-byte key serial number. Arguments that fail the check
     * leave every field as it was.
     */
    @Override
    public void fromByteArray(byte[] response, int offset, int byteCount) {
        int dataOffset;
        int dataBitMap;

        /* Parse only if the parameters are correct */
        if ((response != null) && (offset >= 0) && (byteCount >= 0) &&
                ((offset + byteCount) <= response.length)) {

            /* Set the attributes to initial values */
            track1Data = null;
            track1Mac = null;

            track2Data = null;
            track2Mac = null;

            // -1 marks the battery status as not reported, and it stays so if the response ends
            // before that byte.
            mBatteryStatus = -1;

            mTrack1Length = 0;
            mTrack1ErrorCode = 0;
            track1MaskedData = "";

            mTrack2Length = 0;
            mTrack2ErrorCode = 0;
            track2MaskedData = "";

            keySerialNumber = null;

            /* Parse only if the data bitmap at offset + 4 is present */
            if ((offset + 4) < offset + byteCount) {

                /* Get the data bitmap */
                dataBitMap = response[offset + 4] & 0xFF;

                /* The data offset is right after the data bitmap */
                dataOffset = offset + 5;

                /* Track 1 cipher text */
                if ((dataBitMap & 0x01) != 0) {
                    // A flagged track 1 block is 80 cipher bytes plus a 4-byte MAC, 84 in all. If
                    // fewer remain, nothing is copied and the offset does not move.
                    if ((dataOffset + 80 + 4) <= offset + byteCount) {
                          track1Data = new byte[80];

                          System.arraycopy(response, dataOffset, track1Data, 0, track1Data.length);

                          /* Next offset */
                          dataOffset += track1Data.length;

                          /* Track 1 cipher MAC */
                          track1Mac = new byte[4];

                          System.arraycopy(response, dataOffset, track1Mac, 0, track1Mac.length);

                          /* Next offset */
                          dataOffset += track1Mac.length;
                    }
                }

                /* Track 2 cipher text */
                if ((dataBitMap & 0x02) != 0) {
                    // The track 2 block is 48 + 4 = 52 bytes, under the same rule as track 1.
                    if ((dataOffset + 48 + 4) <= offset + byteCount) {
                        track2Data = new byte[48];
                        System.arraycopy(response, dataOffset, track2Data, 0, track2Data.length);

                        /* Next offset */
                        dataOffset += track2Data.length;

                        /* Track 2 cipher MAC */
                        track2Mac = new byte[4];

                        System.arraycopy(response, dataOffset, track2Mac, 0, track2Mac.length);

                        /* Next offset */
                        dataOffset += track2Mac.length;
                    }
                }

                /* Skip one byte before the battery status */
                dataOffset++;

                /* Battery status */
                if ((dataOffset + 1) <= offset + byteCount) {
                    // Kept as a signed byte, so a value of 0x80 or above reads as negative.
                    mBatteryStatus = response[dataOffset];

                    /* Next offset */
                    dataOffset++;
                }

                /* Track 1 data length */
                if ((dataOffset + 1) <= offset + byteCount) {
                    /* Check for MSB being set */
                    if ((response[dataOffset] & 0x80) != 0) {
                        /* For error code */
                        mTrack1Length = 79;
                        // With the top bit set, the whole byte becomes the error code, 0x80
                        // included: 0x84 is stored as 0x84, not as TRACK_ERROR_LRC, so test the
                        // flags with &. The length is forced to the full 79.
                        mTrack1ErrorCode = response[dataOffset] & 0xFF;
                    } else {
                        /* No error */
                        mTrack1Length = response[dataOffset] & 0xFF;
                        mTrack1ErrorCode = TRACK_ERROR_SUCCESS;
                    }

                    /* Next offset */
                    dataOffset += 1;
                }

                /* Masked track 1 data */
                if ((dataBitMap & 0x04) != 0) {
                    // The masked field always takes 79 bytes and the offset moves by 79, but only
                    // min(length, 79) bytes become the string. A length of 37 keeps 37 characters
                    // and skips 42.
                    if ((dataOffset + 79) <= offset + byteCount) {
                        try {
                            // US-ASCII is a charset every Java platform must provide, so the catch
                            // is not expected to run.
                            track1MaskedData = new String(response, dataOffset, Math.min(mTrack1Length, 79), "US-ASCII");

                        } catch (UnsupportedEncodingException e) {
                            track1MaskedData = "";
                        }

                        /* Next offset */
                        dataOffset += 79;
                    }
                }

                /* Track 2 data length */
                if ((dataOffset + 1) <= offset + byteCount) {
                    /* Check for MSB being set */
                    if ((response[dataOffset] & 0x80) != 0) {
                        /* For error code */
                        mTrack2Length = 40;
                        // Same encoding as track 1, with a full width of 40.
                        mTrack2ErrorCode = response[dataOffset] & 0xFF;
                    } else {
                        /* No error */
                        mTrack2Length = response[dataOffset] & 0xFF;
                        mTrack2ErrorCode = TRACK_ERROR_SUCCESS;
                    }

                    /* Next offset */
                    dataOffset += 1;
                }

                /* Masked track 2 data */
                if ((dataBitMap & 0x08) != 0) {
                    // Masked track 2 is a fixed 40-byte field, cut to min(length, 40) characters.
                    if ((dataOffset + 40) <= offset + byteCount) {
                        try {
                            track2MaskedData = new String(response, dataOffset, Math.min(mTrack2Length, 40), "US-ASCII");

                        } catch (UnsupportedEncodingException e) {
                            track2MaskedData = "";
                        }

                        /* Next offset */
                        dataOffset += 40;
                    }
                }

                /* Key serial number  */
                if ((dataOffset + 10) <= offset + byteCount) {
                    // Read only when all 10 bytes are present; otherwise it stays null.
                    keySerialNumber = new byte[10];

                    System.arraycopy(response, dataOffset, keySerialNumber, 0, keySerialNumber.length);
                }
            }
        }
    }

    /**
     * Returns the track 1 cipher text.
     *
     * @return the track 1 cipher text.
     */
    public byte[] getTrack1Data() {
        // Returns the array this object holds, not a copy. It is null when the block was not
        // flagged or was too short.
        return track1Data;
    }

    /**
     * Returns the track 1 cipher MAC.
     *
     * @return the track 1 cipher MAC.
     */
    public byte[] getTrack1Mac() {
        return track1Mac;
    }

    /**
     * Returns the track 2 cipher text.
     *
     * @return the track 2 cipher text.
     */
    public byte[] getTrack2Data() {
        return track2Data;
    }

    /**
     * Returns the track 2 cipher MAC.
     *
     * @return the track 2 cipher MAC.
     */
    public byte[] getTrack2Mac() {
        return track2Mac;
    }

    /**
     * Returns the masked track 1 data.
     *
     * @return the masked track 1 data.
     */
    public String getTrack1MaskedData() {
        return track1MaskedData;
    }

    /**
     * Returns the masked track 2 data.
     *
     * @return the masked track 2 data.
     */
    public String getTrack2MaskedData() {
        return track2MaskedData;
    }

    /**
     * Returns the key serial number.
     *
     * @return the key serial number.
     */
    public byte[] getKeySerialNumber() {
        return keySerialNumber;
    }
}
