package standin;

/**
 * The reader device's command interpreter (part of the ReaderDevice stand-in): the card slot
 * commands of com.obvario.audiojack.CardCommandHandler, run against the card in the slot, and the
 * reader's own commands. A command it refuses gets a Result frame (0x82) with an error code.
 */
class ReaderCommands {

    private static final int STATUS_ACTIVE = 0, STATUS_INACTIVE = 1, STATUS_ABSENT = 2;
    private static final int ERROR_MUTE = 0xFE, ERROR_PPS = 0xF4, ERROR_COMMAND = 0xE0;

    private final ReaderDevice device;
    String firmware = "AJR-FW-1.0.0";

    ReaderCommands(ReaderDevice device) {
        this.device = device;
    }

    /** The phone's reset tone: the reader restarts and the card is powered off. */
    void pilotTone() {
        SmartCard card = device.card;
        if (card != null) {
            card.powerOff();
        }
    }

    void handle(byte[] c) {
        if (c.length == 0) {
            return;
        }
        int code = c[0] & 0xFF;
        if (code >= 0x60 && code <= 0x65 && code != 0x63) {
            slot(code, c);
        } else {
            device.send(0x82, 0xFF); // Result: invalid command
        }
    }

    private void slot(int code, byte[] c) {
        SmartCard card = device.card;
        int slot = c.length > 1 ? c[1] : 0;
        int type = code == 0x60 ? 0x40 : code == 0x62 ? 0x42 : 0x41;
        if (card == null) {
            device.send(type, slot, STATUS_ABSENT, 0);
            return;
        }
        switch (code) {
        case 0x60:
            card.powerOff();
            device.send(type, slot, STATUS_INACTIVE, 0);
            break;
        case 0x61: {
            byte[] atr = card.reset();
            if (atr == null) {
                device.send(type, slot, STATUS_INACTIVE, ERROR_MUTE);
            } else {
                device.send(type, concat(new byte[] {(byte) slot, STATUS_ACTIVE, 0}, atr));
            }
            break;
        }
        case 0x62: {
            if (c.length < 10 || !card.powered) {
                device.send(type, slot, STATUS_INACTIVE, ERROR_MUTE);
            } else if (c[3] != 0 && !card.pps(c[2], c[4] & 0xFF)) {
                device.send(type, slot, STATUS_INACTIVE, ERROR_PPS);
            } else {
                card.protocol = c[2];
                device.send(type, slot, STATUS_ACTIVE, 0, c[2]);
            }
            break;
        }
        case 0x64: {
            if (!card.powered || card.protocol < 0) {
                device.send(type, slot, STATUS_INACTIVE, ERROR_MUTE);
            } else {
                byte[] apdu = new byte[c.length - 2];
                System.arraycopy(c, 2, apdu, 0, apdu.length);
                device.send(type, concat(new byte[] {(byte) slot, STATUS_ACTIVE, 0}, card.transmit(apdu)));
            }
            break;
        }
        case 0x65: {
            // Escape 01: the reader's firmware version.
            if (c.length > 2 && c[2] == 0x01) {
                device.send(type, concat(new byte[] {(byte) slot, (byte) (card.powered ? STATUS_ACTIVE : STATUS_INACTIVE), 0}, firmware.getBytes()));
            } else {
                device.send(type, slot, card.powered ? STATUS_ACTIVE : STATUS_INACTIVE, ERROR_COMMAND);
            }
            break;
        }
        }
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
