/*
 * Commands reach handle as the frame payload with the code in the first byte. Slot codes go to
 * slot and act on device.card; the other codes read or change the fields here, and every answer
 * leaves through device.send. Keys and settings sent to the reader are checked after decrypting
 * them with sessionKey, which only a 0x70 challenge followed by a matching 0x71 reply sets and
 * which pilotTone resets. swipe relies on the dukpt flag, keys, counter and trackOptions that
 * those commands set. Any exception inside handle becomes an invalid-parameter result. After 0x63
 * the reader ignores every frame until a pilot tone.
 */
package standin;

import com.obvario.audiojack.CRC16;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The reader device's command interpreter (part of the ReaderDevice stand-in): the card slot
 * commands of com.obvario.audiojack.CardCommandHandler, run against the card in the slot, and the
 * reader's own commands from its own state: status and sleep timeout, firmware, custom and
 * device ID, authentication with the master key and the session key it gives, the master and AES
 * keys, DUKPT and track data options, magnetic stripe swipes and the contactless card in the
 * field. A command it refuses gets a Result frame (0x82) with an error code.
 */
class ReaderCommands {

    private static final int STATUS_ACTIVE = 0, STATUS_INACTIVE = 1, STATUS_ABSENT = 2;
    private static final int ERROR_MUTE = 0xFE, ERROR_PPS = 0xF4, ERROR_COMMAND = 0xE0;
    /** Result codes of the reader's own commands. */
    static final int RESULT_SUCCESS = 0x00, RESULT_NO_CARD = 0xF6, RESULT_VERIFICATION_FAILED = 0xF7,
            RESULT_DUKPT_DATA_CORRUPTED = 0xF9, RESULT_DUKPT_CEASED = 0xFA,
            RESULT_INVALID_PARAMETER = 0xFE, RESULT_INVALID_COMMAND = 0xFF;
    private static final byte[] DUKPT_ON = SmartCard.hex("00312410F459A67E0000000000000000");
    private static final byte[] DUKPT_OFF = SmartCard.hex("7EA659F4102431000000000000000000");
    private static final byte[] TRACK_OPTION_MARK = SmartCard.hex("F4863B87");

    private final ReaderDevice device;
    private final SecureRandom random = new SecureRandom();
    String firmware = "AJR-FW-1.0.0";
    int battery = 1;
    int sleepTimeout = 60;
    boolean asleep;
    final byte[] deviceId = new byte[8];
    byte[] customId = new byte[10];
    byte[] masterKey = SmartCard.hex("00112233445566778899AABBCCDDEEFF");
    byte[] aesKey = SmartCard.hex("FFEEDDCCBBAA99887766554433221100");
    private byte[] sessionKey = new byte[16];
    private byte[] challenge;
    boolean dukpt;
    byte[] iksn = new byte[10];
    byte[] ipek;
    int counter;
    /** Encrypted track 1, encrypted track 2, masked track 1, masked track 2. */
    final boolean[] trackOptions = {true, true, true, true};
    SmartCard picc;
    private boolean piccPowered;
    byte[] rfConfig = new byte[19];

    ReaderCommands(ReaderDevice device) {
        this.device = device;
        random.nextBytes(deviceId);
    }

    /** The phone's reset tone: the reader restarts, wakes up and the card is powered off. */
    void pilotTone() {
        SmartCard card = device.card;
        if (card != null) {
            card.powerOff();
        }
        asleep = false;
        piccPowered = false;
        sessionKey = new byte[16];
    }

    void handle(byte[] c) {
        if (c.length == 0 || asleep) {
            return;
        }
        int code = c[0] & 0xFF;
        byte[] p = Arrays.copyOfRange(c, 1, c.length);
        try {
            switch (code) {
            case 0x60: case 0x61: case 0x62: case 0x64: case 0x65:
                slot(code, c);
                break;
            case 0x63:
                result(RESULT_SUCCESS);
                asleep = true;
                break;
            case 0x6F:
                device.send(0x81, firmware.getBytes("US-ASCII"));
                break;
            case 0x6E:
                device.send(0x80, battery, sleepTimeout);
                break;
            case 0x6C:
                if (p.length != 1 || (p[0] & 0xFF) < 4) {
                    result(RESULT_INVALID_PARAMETER);
                } else {
                    sleepTimeout = p[0] & 0xFF;
                    result(RESULT_SUCCESS);
                }
                break;
            case 0x6B:
                device.send(0x90, customId);
                break;
            case 0x77:
                device.send(0x94, deviceId);
                break;
            case 0x74: {
                byte[] d = aes(sessionKey, p, false);
                if (d == null || !Arrays.equals(Arrays.copyOfRange(d, 10, 12), crc(Arrays.copyOf(d, 10)))) {
                    result(RESULT_VERIFICATION_FAILED);
                } else {
                    customId = Arrays.copyOf(d, 10);
                    result(RESULT_SUCCESS);
                }
                break;
            }
            case 0x72: case 0x73: {
                byte[] d = aes(sessionKey, p, false);
                byte[] key = d == null || d.length != 32 ? null : Arrays.copyOf(d, 16);
                if (key == null || !Arrays.equals(aes(key, new byte[16], true), Arrays.copyOfRange(d, 16, 32))) {
                    result(RESULT_VERIFICATION_FAILED);
                } else {
                    if (code == 0x72) masterKey = key; else aesKey = key;
                    result(RESULT_SUCCESS);
                }
                break;
            }
            case 0x6A:
                device.send(0x91, dukpt ? 1 : 0);
                break;
            case 0x75: {
                byte[] d = aes(sessionKey, p, false);
                if (Arrays.equals(d, DUKPT_ON) || Arrays.equals(d, DUKPT_OFF)) {
                    dukpt = Arrays.equals(d, DUKPT_ON);
                    result(RESULT_SUCCESS);
                } else {
                    result(RESULT_VERIFICATION_FAILED);
                }
                break;
            }
            case 0x76: {
                byte[] d = p.length != 48 ? null
                        : ReaderDevice.concatAll(aes(sessionKey, Arrays.copyOf(p, 16), false), aes(sessionKey, Arrays.copyOfRange(p, 16, 48), false));
                byte[] key = d == null ? null : Arrays.copyOfRange(d, 16, 32);
                if (d == null || !Arrays.equals(Arrays.copyOfRange(d, 10, 12), crc(Arrays.copyOf(d, 10)))
                        || !Arrays.equals(aes(key, new byte[16], true), Arrays.copyOfRange(d, 32, 48))) {
                    result(RESULT_VERIFICATION_FAILED);
                } else {
                    iksn = Arrays.copyOf(d, 10);
                    iksn[7] &= (byte) 0xE0;
                    iksn[8] = iksn[9] = 0;
                    ipek = key;
                    counter = 0;
                    result(RESULT_SUCCESS);
                }
                break;
            }
            case 0xFC:
                device.send(0x95, trackOptions[0] ? 'Z' : 0, trackOptions[1] ? 'Z' : 0, trackOptions[2] ? 'Z' : 0, trackOptions[3] ? 'Z' : 0);
                break;
            case 0xFB: {
                byte[] d = aes(sessionKey, p, false);
                if (d == null || !Arrays.equals(Arrays.copyOfRange(d, 4, 8), TRACK_OPTION_MARK)) {
                    result(RESULT_VERIFICATION_FAILED);
                } else {
                    for (int i = 0; i < 4; i++) trackOptions[i] = d[i] != 0;
                    result(RESULT_SUCCESS);
                }
                break;
            }
            case 0x70:
                challenge = new byte[16];
                random.nextBytes(challenge);
                device.send(0x92, aes(masterKey, challenge, true));
                break;
            case 0x71: {
                byte[] d = p.length == 32 ? aes(masterKey, p, true) : null;
                if (challenge == null || d == null || !Arrays.equals(Arrays.copyOfRange(d, 16, 32), challenge)) {
                    result(RESULT_VERIFICATION_FAILED);
                } else {
                    sessionKey = ReaderDevice.concatAll(Arrays.copyOf(d, 8), Arrays.copyOf(challenge, 8));
                    device.send(0x93, aes(masterKey, Arrays.copyOf(d, 16), true));
                }
                challenge = null;
                break;
            }
            case 0x80:
                piccPowered = picc != null;
                if (picc == null) result(RESULT_NO_CARD); else device.send(0xA0, picc.atr);
                break;
            case 0x81:
                if (picc == null || !piccPowered || p.length < 2) result(RESULT_NO_CARD);
                else device.send(0xA1, picc.transmit(Arrays.copyOfRange(p, 1, p.length)));
                break;
            case 0x82:
                piccPowered = false;
                result(RESULT_SUCCESS);
                break;
            case 0x83:
                if (p.length != 19) {
                    result(RESULT_INVALID_PARAMETER);
                } else {
                    rfConfig = p;
                    result(RESULT_SUCCESS);
                }
                break;
            default:
                result(RESULT_INVALID_COMMAND);
            }
        } catch (Exception e) {
            result(RESULT_INVALID_PARAMETER);
        }
    }

    private void result(int code) {
        device.send(0x82, code);
    }

    /** A swipe of a magnetic card: the track data frame, AES or DUKPT as the reader is set. */
    void swipe(String track1, String track2) throws Exception {
        byte[] t1 = track1.getBytes("US-ASCII"), t2 = track2.getBytes("US-ASCII");
        if (!dukpt) {
            byte[] plain = new byte[128];
            System.arraycopy(t1, 0, plain, 0, t1.length);
            System.arraycopy(t2, 0, plain, 79, t2.length);
            device.send(0x50, ReaderDevice.concatAll(aes(aesKey, plain, true),
                    new byte[] {0, (byte) battery, (byte) t1.length, (byte) t2.length}));
            return;
        }
        if (ipek == null) {
            result(RESULT_DUKPT_DATA_CORRUPTED);
            return;
        }
        do {
            counter++;
        } while (counter <= Dukpt.MAX_COUNTER && Integer.bitCount(counter) > 10);
        if (counter > Dukpt.MAX_COUNTER) {
            result(RESULT_DUKPT_CEASED);
            return;
        }
        byte[] ksn = iksn.clone();
        ksn[7] |= (byte) ((counter >> 16) & 0x1F);
        ksn[8] = (byte) (counter >> 8);
        ksn[9] = (byte) counter;
        byte[] key = Dukpt.sessionKey(ipek, ksn);
        int bitmap = (trackOptions[0] ? 1 : 0) | (trackOptions[1] ? 2 : 0) | (trackOptions[2] ? 4 : 0) | (trackOptions[3] ? 8 : 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(bitmap);
        for (int i = 0; i < 2; i++) {
            if (trackOptions[i]) {
                byte[] plain = Arrays.copyOf(i == 0 ? t1 : t2, i == 0 ? 80 : 48);
                out.write(Dukpt.encrypt(key, plain));
                out.write(Dukpt.mac(key, plain), 0, 4);
            }
        }
        out.write(0);
        out.write(battery);
        out.write(t1.length);
        if (trackOptions[2]) out.write(Arrays.copyOf(Dukpt.mask(track1).getBytes("US-ASCII"), 79));
        out.write(t2.length);
        if (trackOptions[3]) out.write(Arrays.copyOf(Dukpt.mask(track2).getBytes("US-ASCII"), 40));
        out.write(ksn);
        device.send(0x51, out.toByteArray());
    }

    static byte[] crc(byte[] data) {
        CRC16 crc = new CRC16();
        crc.update(data, 0, data.length);
        return new byte[] {(byte) (crc.getValue() >> 8), (byte) crc.getValue()};
    }

    /** AES-128 in CBC mode with a zero IV; null when the length is not a whole number of blocks. */
    static byte[] aes(byte[] key, byte[] data, boolean encrypt) throws Exception {
        if (data.length == 0 || data.length % 16 != 0) {
            return null;
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new IvParameterSpec(new byte[16]));
        return cipher.doFinal(data);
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
                device.send(type, ReaderDevice.concatAll(new byte[] {(byte) slot, STATUS_ACTIVE, 0}, atr));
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
                device.send(type, ReaderDevice.concatAll(new byte[] {(byte) slot, STATUS_ACTIVE, 0}, card.transmit(apdu)));
            }
            break;
        }
        case 0x65: {
            // Escape 01: the reader's firmware version.
            if (c.length > 2 && c[2] == 0x01) {
                device.send(type, ReaderDevice.concatAll(new byte[] {(byte) slot, (byte) (card.powered ? STATUS_ACTIVE : STATUS_INACTIVE), 0}, firmware.getBytes()));
            } else {
                device.send(type, slot, card.powered ? STATUS_ACTIVE : STATUS_INACTIVE, ERROR_COMMAND);
            }
            break;
        }
        }
    }

}
