package com.obvario.audiojack;

/**
 * This class represents the track 2 data.
 */
public class Track2Data {

    /**
     * States are entered in declaration order. END ignores everything after the end sentinel.
     */
    enum Track2Field {
        START,
        PRIMARY_ACCOUNT_NUMBER,
        EXPIRATION_DATE,
        SERVICE_CODE,
        DISCRETIONARY_DATA,
        END
    }

    /**
     * Maps a 4-bit value n to the character '0' + n, so 0x0B is the start sentinel ';', 0x0D the
     * separator '=' and 0x0F the end sentinel '?'.
     */
    private static final char[] TRACK2_CHARS = {
        '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', ':', ';', '<', '=', '>', '?',
    };

    /**
     * These are null after a constructor whose input fails its check. They become empty once a
     * parse accepts its input.
     */
    private String primaryAccountNumber;
    private String expirationDate;
    private String serviceCode;
    private String discretionaryData;

    /**
     * Constructor of the <code>Track2Data</code> class.
     */
    public Track2Data() {
        primaryAccountNumber = "";
        expirationDate = "";
        serviceCode = "";
        discretionaryData = "";
    }

    /**
     * Constructor of the <code>Track2Data</code> class with the byte
     * array.
     *
     * @param response  the response.
     */
    public Track2Data(byte[] response) {
        fromByteArray(response, 0, response.length);
    }

    /**
     * Constructor of the <code>Track2Data</code> class with the byte
     * array and the array's offset and byte count.
     *
     * @param response   the response.
     * @param offset     the offset in the array.
     * @param byteCount  the byte count in the array.
     */
    public Track2Data(byte[] response, int offset, int byteCount) {
        fromByteArray(response, offset, byteCount);
    }

    /**
     * Constructor of the <code>Track2Data</code> class with the track 2
     * string.
     *
     * @param response  the track 2 string.
     */
    public Track2Data(String response) {
        fromString(response);
    }

    /**
     * Parses the byte array from the audio jack reader and initializes
     * the attributes in this class.
     *
     * @param response  the response.
     */
    public void fromByteArray(byte[] response) {
        fromByteArray(response, 0, response.length);
    }

    /**
     * Parses the byte array from the audio jack reader and initializes
     * the attributes in this class.
     *
     * @param response   the response.
     * @param offset     the offset in the array.
     * @param byteCount  the byte count in the array.
     */
    public void fromByteArray(byte[] response, int offset, int byteCount) {
        // Example: ";1234567890=2512101123?" gives account number 1234567890, expiration 2512,
        // service code 101 and discretionary data 123. Characters before the start sentinel and
        // after the end sentinel are dropped.
        int index;
        char track2;
        int discardCount = 0;
        Track2Field state = Track2Field.START;

        /* Parse only if the parameters are correct */
        if ((response != null) && (offset >= 0) && (byteCount >= 0) &&
                ((offset + byteCount) <= response.length)) {

            /* Set the attributes to initial values */
            primaryAccountNumber = "";
            expirationDate = "";
            serviceCode = "";
            discretionaryData = "";

            // Only the low 4 bits index the table, so any byte value stays within its 16 entries.
            // A zero byteCount still clears all fields.
            for (index = 0; index < byteCount; index++) {
                /* Only the lower 4 bits are used for track 2 */
                track2 = TRACK2_CHARS[response[offset + index] & 0x0F];

                switch (state) {
                /* Start sentinel */
                case START:
                    if (track2 == ';') {
                        state = Track2Field.PRIMARY_ACCOUNT_NUMBER;
                    }
                    break;

                /* Primary account number */
                case PRIMARY_ACCOUNT_NUMBER:
                    if (track2 == '=') {
                        state = Track2Field.EXPIRATION_DATE;
                        // The counter holds how many characters the field still takes: 4 for the
                        // expiration date, then 3 for the service code.
                        discardCount = 4;
                    } else {
                        primaryAccountNumber += track2;
                    }
                    break;

                /* Expiration date */
                case EXPIRATION_DATE:
                    // No sentinel or separator is checked here, so any 4 characters, even '?',
                    // become the expiration date.
                    expirationDate += track2;

                    discardCount--;
                    if (discardCount <= 0) {
                        discardCount = 3;
                        state = Track2Field.SERVICE_CODE;
                    }
                    break;

                /* Service code */
                case SERVICE_CODE:
                    serviceCode += track2;

                    discardCount--;
                    if (discardCount <= 0) {
                        state = Track2Field.DISCRETIONARY_DATA;
                    }
                    break;

                /* Discretionary data */
                case DISCRETIONARY_DATA:
                    /* End sentinel */
                    if (track2 == '?') {
                        state = Track2Field.END;
                        break;
                    }

                    // Discretionary data has no fixed length. Without an end sentinel it runs to
                    // the end of the input.
                    discretionaryData += track2;
                    break;

                /* Do nothing for other cases */
                default:
                    break;
                }
            }
        }
    }

    /**
     * Parses the track 2 string and initializes the attributes in this
     * class.
     *
     * @param response  the track 2 string.
     */
    public void fromString(String response) {
        // Same state machine as fromByteArray, but each character is taken as is, with no masking.
        // A null or empty string leaves the fields unchanged, unlike a zero byteCount, which
        // clears them.
        int index;
        char track2;
        int discardCount = 0;
        Track2Field state = Track2Field.START;

        /* Parse only if the parameters are correct */
        if ((response != null) && (response.length() > 0)) {

            /* Set the attributes to initial values */
            primaryAccountNumber = "";
            expirationDate = "";
            serviceCode = "";
            discretionaryData = "";

            for (index = 0; index < response.length(); index++) {
                /* Get the track 2 character */
                track2 = response.charAt(index);

                switch (state) {
                /* Start sentinel */
                case START:
                    if (track2 == ';') {
                        state = Track2Field.PRIMARY_ACCOUNT_NUMBER;
                    }
                    break;

                /* Primary account number */
                case PRIMARY_ACCOUNT_NUMBER:
                    if (track2 == '=') {
                        state = Track2Field.EXPIRATION_DATE;
                        discardCount = 4;
                    } else {
                        primaryAccountNumber += track2;
                    }
                    break;

                /* Expiration date */
                case EXPIRATION_DATE:
                    expirationDate += track2;

                    discardCount--;
                    if (discardCount <= 0) {
                        discardCount = 3;
                        state = Track2Field.SERVICE_CODE;
                    }
                    break;

                /* Service code */
                case SERVICE_CODE:
                    serviceCode += track2;

                    discardCount--;
                    if (discardCount <= 0) {
                        state = Track2Field.DISCRETIONARY_DATA;
                    }
                    break;

                /* Discretionary data */
                case DISCRETIONARY_DATA:
                    /* End sentinel */
                    if (track2 == '?') {
                        state = Track2Field.END;
                        break;
                    }

                    discretionaryData += track2;
                    break;

                /* Do nothing for other cases */
                default:
                    break;
                }
            }
        }
    }

    /**
     * Returns the primary account number of the track 2 data.
     *
     * @return the primary account number of the track 2 data.
     */
    public String getPrimaryAccountNumber() {
        return primaryAccountNumber;
    }

    /**
     * Returns the expiration date of the track 2 data.
     *
     * @return the expiration date of the track 2 data.
     */
    public String getExpirationDate() {
        return expirationDate;
    }

    /**
     * Returns the service code of the track 2 data.
     *
     * @return the service code of the track 2 data.
     */
    public String getServiceCode() {
        return serviceCode;
    }

    /**
     * Returns the discretionary data of the track 2 data.
     *
     * @return the discretionary data of the track 2 data.
     */
    public String getDiscretionaryData() {
        return discretionaryData;
    }
}
