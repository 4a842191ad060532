package com.obvario.audiojack;

/**
 * The state of the card slot (one of the AudioJackReader.CARD_ values) and the limits of the
 * reader's contact interface.
 */
class CardStateMachine {

    /** Protocols the reader supports: T=0 is 1, T=1 is 2. */
    final int protocols;
    /** Default and maximum card clock in kHz. */
    final int defaultClock;
    final int maxClock;
    /** Default and maximum data rate in bps. */
    final int defaultDataRate;
    final int maxDataRate;
    /** Largest information field the reader takes in T=1. */
    final int maxIfsd;

    private int state;

    CardStateMachine(int protocols, int state, int defaultClock, int maxClock,
            int defaultDataRate, int maxDataRate, int maxIfsd) {
        this.protocols = protocols;
        this.state = state;
        this.defaultClock = defaultClock;
        this.maxClock = maxClock;
        this.defaultDataRate = defaultDataRate;
        this.maxDataRate = maxDataRate;
        this.maxIfsd = maxIfsd;
    }

    /** Returns the state. */
    int getState() {
        return state;
    }

    /** Sets the state. */
    void setState(int state) {
        this.state = state;
    }
}
