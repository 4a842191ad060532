package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the smart card in the reader's contact slot: its answer to reset, its protocol
 * and PPS handling, its answer to GET DATA 00 CA DF 20 00 (the card's identity, then 90 00) and
 * the state of its two PKCS#11 tokens (common and qualified), which the native libraries'
 * stand-in works on. The sample card is read from a folder (stubs/samplecard).
 */
public class SmartCard {

    /** T=0 and T=1 offered, TA1 96 (Fi 512, Di 32), IFSC FE, BWI/CWI 45, historical "CMSAMPLE". */
    public static final byte[] SAMPLE_ATR = withTck(hex("3B 98 96 80 31 FE 45 43 4D 53 41 4D 50 4C 45"));

    public byte[] atr = SAMPLE_ATR;
    /** The card's identity, answered to GET DATA DF20; null: the card does not know the object. */
    public byte[] identity;
    /** A silent card gives no answer to reset. */
    public boolean silent;
    /** Refuses a PPS request that changes Fi/Di. */
    public boolean refusesSpeedChange;
    public final Token common;
    public final Token qualified;
    /** APDUs the card has received, for tries that count them. */
    public int apduCount;

    boolean powered;
    public int protocol = -1;

    /** The cards made so far, by identity: what the native libraries' stand-in finds a read identity in. */
    private static final Map<String, SmartCard> CARDS = new ConcurrentHashMap<String, SmartCard>();

    public SmartCard(String serialNumber) {
        identity = serialNumber.getBytes();
        common = new Token(serialNumber);
        qualified = new Token(serialNumber);
        CARDS.put(serialNumber, this);
    }

    /** The card whose identity this is, or null. */
    static SmartCard find(byte[] identity) {
        return CARDS.get(new String(identity));
    }

    /** Reads a card from a folder: card.properties and per token a folder of n.der / n.key pairs. */
    public static SmartCard load(File folder) throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(folder, "card.properties"))) {
            p.load(in);
        }
        SmartCard card = new SmartCard(p.getProperty("serialNumber"));
        if (p.getProperty("atr") != null) {
            card.atr = hex(p.getProperty("atr"));
        }
        if ("none".equals(p.getProperty("identity"))) {
            card.identity = null;
        }
        card.common.load(p, "common.", new File(folder, "common"));
        card.qualified.load(p, "qualified.", new File(folder, "qualified"));
        return card;
    }

    /** Cold reset: the ATR, or null when the card stays silent. */
    byte[] reset() {
        powered = !silent;
        protocol = -1;
        return silent ? null : atr.clone();
    }

    void powerOff() {
        powered = false;
    }

    /** The card's side of a PPS exchange; false refuses it and leaves the card mute. */
    boolean pps(int t, int fidi) {
        if (!powered || (offered() & (1 << t)) == 0 || (refusesSpeedChange && fidi != 0x11)) {
            powered = false;
            return false;
        }
        protocol = t;
        return true;
    }

    /** Protocols the ATR offers, as a mask: bit 0 T=0, bit 1 T=1. */
    int offered() {
        int mask = 0, y = (atr[1] & 0xF0) >> 4, pos = 2;
        boolean td = false;
        while ((y & 8) != 0) {
            pos += Integer.bitCount(y & 7);
            int t = atr[pos] & 0x0F;
            mask |= t < 2 ? 1 << t : 0;
            y = (atr[pos++] & 0xF0) >> 4;
            td = true;
        }
        return td ? mask : 1;
    }

    /** Answers a command APDU. */
    byte[] transmit(byte[] apdu) {
        apduCount++;
        if (apdu.length < 4) {
            return hex("67 00");
        }
        if (apdu[0] != 0x00) {
            return hex("6E 00");
        }
        if ((apdu[1] & 0xFF) == 0xCA) {
            if ((apdu[2] & 0xFF) != 0xDF || apdu[3] != 0x20 || identity == null) {
                return hex("6A 88");
            }
            byte[] r = Arrays.copyOf(identity, identity.length + 2);
            r[r.length - 2] = (byte) 0x90;
            return r;
        }
        return hex("6D 00");
    }

    static byte[] withTck(byte[] atr) {
        int x = 0;
        for (int i = 1; i < atr.length; i++) {
            x ^= atr[i];
        }
        byte[] r = Arrays.copyOf(atr, atr.length + 1);
        r[atr.length] = (byte) x;
        return r;
    }

    public static byte[] hex(String s) {
        s = s.replace(" ", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static byte[] read(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }
}
