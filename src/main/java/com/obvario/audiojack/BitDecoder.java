package com.obvario.audiojack;

/**
 * Turns a stream of 0/1 samples into bytes by timing level changes. Call it once per sample; it
 * returns the byte on the call that completes it, and null otherwise.
 */
class BitDecoder {

    enum BitState {
        STARTBIT,
        SAMEBIT,
        NEXTBIT,
        STOPBIT,
        STARTBIT_FALL,
        DECODE
    }

    private BitState state;
    private int bitCount;
    private int parity;
    private int shiftRegister;
    private int lastBit;
    private int sampleCount;
    private int lastTransition;

    /**
     * Default constructor.
     */
    BitDecoder() {
        state = BitState.STARTBIT;
    }

    /**
     * bit must be 0 or 1, because it is shifted into bit 7 and added to the parity count.
     */
    public final Integer decodeBit(int bit) {
        int time;
        Integer value;
        boolean done;

        value = null;
        done = false;

        sampleCount++;

        if (bit != lastBit) {
            // Samples since the last accepted change. A bit cell is valid when this is 13 to 23.
            time = sampleCount - lastTransition;

            switch (state) {

                /*
                 * Wait for a change from 0 to 1, which marks the beginning of
                 * a start bit, and restart the sample count.
                 */
                case STARTBIT:
                    // lastBit starts at 0, so the first sample of 1 counts as a start edge.
                    // Resetting the count times the start bit from this sample.
                    if ((lastBit == 0) && (bit == 1)) {
                        state = BitState.STARTBIT_FALL;
                        sampleCount = 0;
                    }
                    break;

                /*
                 * Validate the length of the start bit. If valid, then it
                 * starts the decoding of bits.
                 */
                case STARTBIT_FALL:
                    if ((12 < time) && (time < 24)) {
                        state = BitState.DECODE;
                        bitCount = 0;
                        parity = 0;
                        shiftRegister = 0;
                    } else {
                        state = BitState.STARTBIT;
                    }
                    break;

                /* Decode bits until the stop bit is reached or a decoding error occurs. */
                case DECODE:
                    /* Check for a valid bit length. */
                    if ((12 < time) && (time < 24)) {
                        /* The first 8 bits are actual data values. */
                        if (bitCount < 8) {
                            // Bits arrive least significant first. Each one enters at bit 7 and
                            // moves down, so 1,0,0,0,0,0,0,0 gives 0x01.
                            shiftRegister = shiftRegister >> 1;
                            shiftRegister += (bit << 7);
                            bitCount++;
                            parity += bit;
                        } else if (bitCount == 8) {
                            /* The 9th bit is parity bit. */
                            if (bit == (parity & 1)) {
                                // The 9th bit must equal the count of ones modulo 2, so the nine
                                // bits hold an even number of ones.
                                bitCount++;
                            } else {
                                /* Parity error. */
                                state = BitState.STARTBIT;
                            }
                        } else {
                            /* The stop bit must be 1 for the byte to be valid. */
                            if (bit == 1) {
                                // Always 0 to 255, since only eight 0/1 bits were shifted in.
                                value = shiftRegister;
                            }
                            // Goes back to waiting for a start edge whether or not the stop bit
                            // was valid.
                            state = BitState.STARTBIT;
                        }
                    } else {
                        // Only a gap longer than 24 samples aborts the byte. Other out-of-range
                        // changes are not used as a timing point, so the next change is measured
                        // from the last accepted one.
                        if (time > 24) {
                            state = BitState.STARTBIT;
                        } else {
                            /* Too short: ignore this change and keep the last transition. */
                            done = true;
                        }
                    }
                    break;

                default:
                    break;
            }
            if (! done) {
                lastTransition = sampleCount;
            }
        }
        lastBit = bit;

        return value;
    }
}
