package com.obvario.audiojack;

/**
 * Runs the card slot's commands on the reader. Each command goes out as a command frame through
 * sendCommand; its answer frame comes back through receive(byte[]) and wakes the caller waiting on the
 * response lock.
 *
 * Commands: 60 power off, 61 power on, 62 set parameters (PPS), 64 transfer block, 65 escape,
 * each followed by the slot number. Answers: 40 slot status, 41 data block, 42 parameters, each
 * as slot, card status (0 powered, 1 present, 2 absent), error code, data.
 */
class CardCommandHandler {

    static final int CMD_POWER_OFF = 0x60;
    static final int CMD_POWER_ON = 0x61;
    static final int CMD_SET_PARAMETERS = 0x62;
    static final int CMD_XFR_BLOCK = 0x64;
    static final int CMD_ESCAPE = 0x65;

    static final int RSP_SLOT_STATUS = 0x40;
    static final int RSP_DATA_BLOCK = 0x41;
    static final int RSP_PARAMETERS = 0x42;

    static final int STATUS_ABSENT = 2;

    static final int ERROR_NONE = 0x00;
    static final int ERROR_CARD_MUTE = 0xFE;
    static final int ERROR_CARD_UNSUPPORTED = 0xF6;
    static final int ERROR_PPS_REFUSED = 0xF4;

    /** Time a byte takes on the audio link, each way, in milliseconds (240 samples at 44.1 kHz). */
    private static final double BYTE_TIME = 5.44;

    private final AudioJackReader reader;
    private final Object responseLock;

    private int expected;
    private boolean ready;
    private byte[] response;

    CardCommandHandler(AudioJackReader reader, Object responseLock) {
        this.reader = reader;
        this.responseLock = responseLock;
    }

    /** Powers the card off; returns the slot status (2: no card). */
    int powerOff(int slot, int timeout) throws RequestQueueFullException,
            CommunicationTimeoutException, CommunicationErrorException {
        byte[] r = exchange(new byte[] {(byte) CMD_POWER_OFF, (byte) slot},
                RSP_SLOT_STATUS, timeout, 8);
        if (error(r) != ERROR_NONE) {
            throw new CommunicationErrorException("The power off failed.");
        }
        return r[5] & 0xFF;
    }

    /** Powers the card on; returns its ATR. */
    byte[] powerOn(int slot, int action, int timeout) throws RequestQueueFullException,
            CommunicationTimeoutException, CommunicationErrorException, RemovedCardException,
            UnresponsiveCardException, UnsupportedCardException {
        byte[] r = exchange(new byte[] {(byte) CMD_POWER_ON, (byte) slot},
                RSP_DATA_BLOCK, timeout, 40);
        checkPower(r);
        return data(r);
    }

    /** Loads the card parameters; in negotiable mode the PPS is exchanged first. */
    void setParameters(int slot, CardParameters params, int timeout) throws RequestQueueFullException,
            CommunicationTimeoutException, CommunicationErrorException, RemovedCardException,
            UnresponsiveCardException, UnsupportedCardException {
        boolean pps = reader.getState(slot) != AudioJackReader.CARD_SPECIFIC;
        int fidi = pps ? params.getPtsData().getFidi() : params.fidi;
        byte[] command = {
            (byte) CMD_SET_PARAMETERS, (byte) slot,
            (byte) (params.getProtocol() == AudioJackReader.PROTOCOL_T1 ? 1 : 0), (byte) (pps ? 1 : 0),
            (byte) fidi, (byte) params.n, (byte) params.wi, (byte) params.ifsc,
            (byte) params.bwiCwi, (byte) params.edc
        };
        byte[] r = exchange(command, RSP_PARAMETERS, timeout, 10);
        if (error(r) == ERROR_PPS_REFUSED) {
            throw new UnresponsiveCardException("The card refused the PPS request.");
        }
        checkPower(r);
    }

    /** Sends an APDU to the card; returns the card's response. */
    byte[] transmit(int slot, byte[] apdu, int timeout) throws RequestQueueFullException,
            CommunicationTimeoutException, CommunicationErrorException, RemovedCardException,
            CardTimeoutException {
        return transfer(CMD_XFR_BLOCK, slot, apdu, timeout);
    }

    /** Sends an escape command to the reader; returns its answer. */
    byte[] escape(int slot, byte[] data, int timeout) throws RequestQueueFullException,
            CommunicationTimeoutException, CommunicationErrorException, RemovedCardException,
            CardTimeoutException {
        return transfer(CMD_ESCAPE, slot, data, timeout);
    }

    /** Takes a card-slot answer frame (check-sum already verified). */
    void receive(byte[] frame) {
        synchronized (responseLock) {
            if (!ready && frame.length > 8 && (frame[3] & 0xFF) == expected) {
                response = frame;
                ready = true;
                responseLock.notifyAll();
            }
        }
    }

    private byte[] transfer(int code, int slot, byte[] data, int timeout)
            throws RequestQueueFullException, CommunicationTimeoutException,
            CommunicationErrorException, RemovedCardException, CardTimeoutException {
        byte[] command = new byte[data.length + 2];
        command[0] = (byte) code;
        command[1] = (byte) slot;
        System.arraycopy(data, 0, command, 2, data.length);
        byte[] r = exchange(command, RSP_DATA_BLOCK, timeout, 270);
        if ((r[5] & 0xFF) == STATUS_ABSENT) {
            throw new RemovedCardException("The card was removed.");
        }
        if (error(r) == ERROR_CARD_MUTE) {
            throw new CardTimeoutException("The card did not answer.");
        }
        if (error(r) != ERROR_NONE) {
            throw new CommunicationErrorException("The transfer failed.");
        }
        return data(r);
    }

    private void checkPower(byte[] r) throws CommunicationErrorException, RemovedCardException,
            UnresponsiveCardException, UnsupportedCardException {
        if ((r[5] & 0xFF) == STATUS_ABSENT) {
            throw new RemovedCardException("No card in the slot.");
        }
        switch (error(r)) {
        case ERROR_NONE:
            return;
        case ERROR_CARD_MUTE:
            throw new UnresponsiveCardException("The card does not answer.");
        case ERROR_CARD_UNSUPPORTED:
            throw new UnsupportedCardException("The card is not supported.");
        default:
            throw new CommunicationErrorException("The reader reported error " + error(r) + ".");
        }
    }

    /**
     * Sends a command and waits for the answer of the given type; the wait is the timeout plus the
     * time the command and the longest answer take on the link.
     */
    private byte[] exchange(byte[] command, int answer, int timeout, int answerLength)
            throws RequestQueueFullException, CommunicationTimeoutException {
        synchronized (responseLock) {
            expected = answer;
            ready = false;
            response = null;
            if (!reader.sendCommand(command)) {
                throw new RequestQueueFullException("The request queue is full.");
            }
            long deadline = System.currentTimeMillis() + timeout
                    + (long) ((command.length + 5 + answerLength + 10) * BYTE_TIME);
            while (!ready) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    expected = -1;
                    throw new CommunicationTimeoutException("The reader did not answer.");
                }
                try {
                    responseLock.wait(left);
                } catch (InterruptedException e) {
                    expected = -1;
                    throw new CommunicationTimeoutException("The wait was interrupted.");
                }
            }
            expected = -1;
            return response;
        }
    }

    private static int error(byte[] r) {
        return r[6] & 0xFF;
    }

    private static byte[] data(byte[] r) {
        byte[] d = new byte[r.length - 9];
        System.arraycopy(r, 7, d, 0, d.length);
        return d;
    }
}
