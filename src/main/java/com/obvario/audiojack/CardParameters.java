package com.obvario.audiojack;

/**
 * The card's answer to reset, parsed after ISO 7816-3, and the parameters in force: protocol,
 * Fi/Di, guard time, T=0 waiting integer and the T=1 values.
 */
class CardParameters {

    private static final int[] FI = {
        372, 372, 558, 744, 1116, 1488, 1860, 0, 0, 512, 768, 1024, 1536, 2048, 0, 0
    };
    private static final int[] DI = {
        0, 1, 2, 4, 8, 16, 32, 64, 12, 20, 0, 0, 0, 0, 0, 0
    };

    private final CardStateMachine stateMachine;
    private final PtsData pts = new PtsData();

    private byte[] atr;
    /** Protocols the card offers: T=0 is 1, T=1 is 2. */
    private int offered;
    private int protocol;
    /** TA1, or -1 when absent. */
    private int ta1;
    /** TA2 (specific mode), or -1 when absent. */
    private int ta2;
    int fidi;
    int dataRate;
    int n;
    int wi;
    int ifsc;
    int bwiCwi;
    int edc;

    CardParameters(CardStateMachine stateMachine) {
        this.stateMachine = stateMachine;
        clear();
    }

    /** Clears the values taken from the ATR; the PPS data and its type stay. */
    void clear() {
        atr = null;
        offered = 0;
        protocol = AudioJackReader.PROTOCOL_UNDEFINED;
        ta1 = -1;
        ta2 = -1;
        fidi = PtsData.DEFAULT_FIDI;
        dataRate = stateMachine.defaultDataRate;
        n = 0;
        wi = 10;
        ifsc = 32;
        bwiCwi = 0x4D;
        edc = 0;
    }

    /** Parses an ATR; null or empty leaves the values cleared. */
    void parseAtr(byte[] atr) throws UnsupportedCardException {
        clear();
        if (atr == null || atr.length == 0) {
            return;
        }
        int ts = atr[0] & 0xFF;
        if ((ts != 0x3B && ts != 0x3F) || atr.length < 2) {
            throw new UnsupportedCardException("The ATR is invalid.");
        }
        int pos = 1;
        int y = (atr[pos] & 0xF0) >> 4;
        int historical = atr[pos++] & 0x0F;
        int i = 1;
        int t = 0;
        boolean tck = false;
        boolean anyTd = false;
        try {
            while (true) {
                int ta = -1, tb = -1, tc = -1, td = -1;
                if ((y & 1) != 0) ta = atr[pos++] & 0xFF;
                if ((y & 2) != 0) tb = atr[pos++] & 0xFF;
                if ((y & 4) != 0) tc = atr[pos++] & 0xFF;
                if ((y & 8) != 0) td = atr[pos++] & 0xFF;
                if (i == 1) {
                    ta1 = ta;
                    if (tc >= 0) n = tc;
                } else if (i == 2) {
                    ta2 = ta;
                    if (tc >= 0) wi = tc;
                } else if (t == 1) {
                    if (ta >= 0) ifsc = ta;
                    if (tb >= 0) bwiCwi = tb;
                    if (tc >= 0) edc = tc & 1;
                }
                if (td < 0) {
                    break;
                }
                anyTd = true;
                t = td & 0x0F;
                if (t == 0) offered |= AudioJackReader.PROTOCOL_T0;
                if (t == 1) offered |= AudioJackReader.PROTOCOL_T1;
                if (t != 0) tck = true;
                y = (td & 0xF0) >> 4;
                i++;
            }
            pos += historical;
            if (tck) {
                int x = 0;
                for (int k = 1; k <= pos; k++) {
                    x ^= atr[k];
                }
                if ((x & 0xFF) != 0) {
                    throw new UnsupportedCardException("The ATR check byte is wrong.");
                }
                pos++;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new UnsupportedCardException("The ATR is too short.");
        }
        if (pos > atr.length) {
            throw new UnsupportedCardException("The ATR is too short.");
        }
        if (!anyTd) {
            offered = AudioJackReader.PROTOCOL_T0;
        }
        this.atr = atr.clone();
    }

    /** Sets the Fi/Di in force. */
    void setFidi(int fidi) {
        this.fidi = fidi;
    }

    /** Sets the data rate in force. */
    void setDataRate(int dataRate) {
        this.dataRate = dataRate;
    }

    /** Returns the ATR. */
    byte[] getAtr() {
        return atr;
    }

    /** Sets the protocol in force. */
    void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    /** Returns the protocols the card offers. */
    int getProtocolsSupported() {
        return offered;
    }

    /** Returns the protocol in force. */
    int getProtocol() {
        return protocol;
    }

    /** Returns the PPS data. */
    PtsData getPtsData() {
        return pts;
    }

    /**
     * Sets the slot's state from the ATR, specific when TA2 is present and negotiable otherwise,
     * and fills the PPS data for its type.
     */
    void update() {
        if (atr == null) {
            return;
        }
        int wanted = PtsData.DEFAULT_FIDI;
        if (pts.getType() != 0 && ta1 >= 0) {
            wanted = ta1;
        }
        int rate = rateOf(wanted);
        if (rate <= 0 || rate > stateMachine.maxDataRate) {
            wanted = PtsData.DEFAULT_FIDI;
            rate = rateOf(wanted);
        }
        pts.setFidi(wanted, rate);
        if (ta2 >= 0) {
            int specific = (ta2 & 0x0F) == 1 ? AudioJackReader.PROTOCOL_T1
                    : AudioJackReader.PROTOCOL_T0;
            int f = (ta2 & 0x10) == 0 && ta1 >= 0 ? ta1 : PtsData.DEFAULT_FIDI;
            protocol = specific;
            fidi = f;
            dataRate = rateOf(f);
            stateMachine.setState(AudioJackReader.CARD_SPECIFIC);
        } else {
            protocol = AudioJackReader.PROTOCOL_UNDEFINED;
            stateMachine.setState(AudioJackReader.CARD_NEGOTIABLE);
        }
    }

    private int rateOf(int fidi) {
        int f = FI[(fidi >> 4) & 0x0F], d = DI[fidi & 0x0F];
        return (f == 0 || d == 0) ? 0 : (int) ((long) stateMachine.defaultClock * 1000 * d / f);
    }
}
