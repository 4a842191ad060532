package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for one PKCS#11 token on the sample card (the common or the qualified one): its
 * description, PIN and PUK with their retry counters, and its certificates with their private
 * keys. Results are PKCS#11 return codes; flags() follows PKCS#11's token flags.
 */
public class Token {

    public static final int MAX_TRIES = 3;

    public String label = "";
    public String manufacturerID = "Card Manager Sample";
    public String model = "Sample";
    public final String serialNumber;
    public int minPinLen = 4;
    public int maxPinLen = 8;
    public int totalPublicMemory = -1;
    public int totalPrivateMemory = -1;
    /** null while the token is not initialised. */
    public String pin;
    public String puk;
    public int pinTries = MAX_TRIES;
    public int pukTries = MAX_TRIES;
    public final List<byte[]> certificates = new ArrayList<byte[]>();
    public final List<byte[]> keys = new ArrayList<byte[]>();

    Token(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    void load(Properties p, String prefix, File folder) throws Exception {
        label = p.getProperty(prefix + "label", label);
        model = p.getProperty(prefix + "model", model);
        manufacturerID = p.getProperty(prefix + "manufacturerID", manufacturerID);
        minPinLen = Integer.parseInt(p.getProperty(prefix + "minPinLen", "" + minPinLen));
        maxPinLen = Integer.parseInt(p.getProperty(prefix + "maxPinLen", "" + maxPinLen));
        totalPublicMemory = Integer.parseInt(p.getProperty(prefix + "totalPublicMemory", "-1"));
        totalPrivateMemory = Integer.parseInt(p.getProperty(prefix + "totalPrivateMemory", "-1"));
        pin = p.getProperty(prefix + "pin");
        puk = p.getProperty(prefix + "puk");
        for (int i = 1; new File(folder, i + ".der").exists(); i++) {
            certificates.add(SmartCard.read(new File(folder, i + ".der")));
            keys.add(SmartCard.read(new File(folder, i + ".key")));
        }
    }

    public boolean initialized() {
        return pin != null && puk != null;
    }

    public int flags() {
        int f = 0x01 | 0x04; // CKF_RNG, CKF_LOGIN_REQUIRED
        if (initialized()) {
            f |= 0x400 | 0x08; // CKF_TOKEN_INITIALIZED, CKF_USER_PIN_INITIALIZED
        }
        f |= triesFlags(pinTries, 0x10000, 0x20000, 0x40000);
        f |= triesFlags(pukTries, 0x100000, 0x200000, 0x400000);
        return f;
    }

    private static int triesFlags(int tries, int low, int finalTry, int locked) {
        return tries == 0 ? locked : tries == 1 ? low | finalTry : tries < MAX_TRIES ? low : 0;
    }

    int freeMemory(int total, boolean priv) {
        if (total < 0) {
            return -1;
        }
        int used = 0;
        for (byte[] b : priv ? keys : certificates) {
            used += b.length;
        }
        return Math.max(0, total - used);
    }

    /** Checks the user PIN (userType 1) or the PUK (0), using up a try when wrong. */
    int login(int userType, String code) {
        if (!initialized()) {
            return 0x102; // CKR_USER_PIN_NOT_INITIALIZED
        }
        boolean so = userType == 0;
        if ((so ? pukTries : pinTries) == 0) {
            return 0xA4; // CKR_PIN_LOCKED
        }
        if (!(so ? puk : pin).equals(code)) {
            if (so) pukTries--; else pinTries--;
            return 0xA0; // CKR_PIN_INCORRECT
        }
        if (so) pukTries = MAX_TRIES; else pinTries = MAX_TRIES;
        return 0;
    }

    int checkLength(String code) {
        return code == null || code.length() < minPinLen || code.length() > maxPinLen ? 0xA2 : 0; // CKR_PIN_LEN_RANGE
    }

    /** C_SetPIN for the user (1) or the security officer (0). */
    int changePin(int userType, String oldCode, String newCode) {
        int rv = login(userType, oldCode);
        if (rv == 0) rv = checkLength(newCode);
        if (rv == 0) {
            if (userType == 0) puk = newCode; else pin = newCode;
        }
        return rv;
    }

    /** C_InitPIN after the security officer's login: a new user PIN with its tries restored. */
    int initPin(String sopin, String newPin) {
        int rv = login(0, sopin);
        if (rv == 0) rv = checkLength(newPin);
        if (rv == 0) {
            pin = newPin;
            pinTries = MAX_TRIES;
        }
        return rv;
    }

    /** C_InitToken: sets the PUK and the PIN; an initialised token first needs its PUK and loses its objects. */
    int initToken(String sopin, String newPin) {
        if (initialized()) {
            int rv = login(0, sopin);
            if (rv != 0) return rv;
        }
        int rv = checkLength(sopin);
        if (rv == 0) rv = checkLength(newPin);
        if (rv == 0) {
            puk = sopin;
            pin = newPin;
            pinTries = pukTries = MAX_TRIES;
            certificates.clear();
            keys.clear();
        }
        return rv;
    }

    int indexOf(byte[] certificate) {
        for (int i = 0; i < certificates.size(); i++) {
            if (Arrays.equals(certificates.get(i), certificate)) return i;
        }
        return -1;
    }
}
