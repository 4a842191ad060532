package com.obvario.audiojack;

/**
 * This class represents the results of some audio jack reader operations.
 *
 */
public class Result {

    /**
     * Constant for success error code.
     */
    public static final int ERROR_SUCCESS                   = 0x00;

    /**
     * Constant for verification failed error code.
     */
    public static final int ERROR_VERIFICATION_FAILED       = 0xF7;

    /**
     * Constant for flash data corrupted error code.
     */
    public static final int ERROR_FLASH_DATA_CORRUPTED      = 0xF8;

    /**
     * Constant for DUKPT data corrupted error code.
     */
    public static final int ERROR_DUKPT_DATA_CORRUPTED      = 0xF9;

    /**
     * Constant for DUKPT operation ceased error code.
     */
    public static final int ERROR_DUKPT_OPERATION_CEASED    = 0xFA;

    /**
     * Constant for unknown error code.
     */
    public static final int ERROR_UNKNOWN                   = 0xFB;

    /**
     * Constant for invalid start byte error code.
     */
    public static final int ERROR_INVALID_START_BYTE        = 0xFC;

    /**
     * Constant for invalid checksum error code.
     */
    public static final int ERROR_INVALID_CHECKSUM          = 0xFD;

    /**
     * Constant for invalid parameter error code.
     */
    public static final int ERROR_INVALID_PARAMETER         = 0xFE;

    /**
     * Constant for invalid command error code.
     */
    public static final int ERROR_INVALID_COMMAND           = 0xFF;

    /**
     * The array constructors leave this at 0, which equals ERROR_SUCCESS, when the arguments fail
     * the check in fromByteArray.
     */
    private int errorCode;

    /**
     * Constructor of the <code>Result</code> class.
     */
    public Result() {
        errorCode = ERROR_SUCCESS;
    }

    /**
     * Constructor of the <code>Result</code> class with the byte array.
     *
     * @param response  the response.
     */
    public Result(byte[] response) {
        // A null array is not accepted here, since response.length is read before any null check.
        fromByteArray(response, 0, response.length);
    }

    /**
     * Constructor of the <code>Result</code> class with the byte array and its
     * offset and byte count.
     *
     * @param response  the response.
     * @param offset    the offset in the array.
     * @param byteCount the byte count in the array.
     */
    public Result(byte[] response, int offset, int byteCount) {
        fromByteArray(response, offset, byteCount);
    }

    /**
     * Parses the response from the audio jack reader and initializes the
     * attributes in this class.
     *
     * @param response  the response.
     */
    public void fromByteArray(byte[] response) {
        // A null array is not accepted here, since response.length is read before the null check.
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
        if ((response != null) && (offset >= 0) && (byteCount >= 5) &&
                ((offset + byteCount) <= response.length)) {
            /* The error code is at offset + 4 */
            errorCode = response[offset + 4] & 0xFF;
        }
    }

    /**
     * Returns the error code.
     *
     * @return the error code.
     */
    public int getErrorCode() {
        // Always 0 to 255, because the byte is read unsigned. 0xFF gives 255 rather than -1, so it
        // matches ERROR_INVALID_COMMAND.
        return errorCode;
    }
}
