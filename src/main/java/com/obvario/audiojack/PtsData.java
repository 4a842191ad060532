package com.obvario.audiojack;

/**
 * The protocol and parameters selection (PPS) to request: with the default parameters
 * (Fi/Di 0x11) or the optimal ones that both the card and the reader support.
 */
class PtsData {

    static final int DEFAULT_FIDI = 0x11;

    private int type;
    private int fidi = DEFAULT_FIDI;
    private int dataRate;

    /** Sets the type: 0 default parameters, 1 optimal parameters. */
    void setType(int type) {
        this.type = type;
    }

    /** Returns the type. */
    int getType() {
        return type;
    }

    /** Returns the Fi/Di byte (PPS1) to request. */
    int getFidi() {
        return fidi;
    }

    /** Sets the Fi/Di byte to request and the data rate it gives. */
    void setFidi(int fidi, int dataRate) {
        this.fidi = fidi;
        this.dataRate = dataRate;
    }

    /** Returns the data rate in bps that the requested Fi/Di gives. */
    int getDataRate() {
        return dataRate;
    }
}
