package standin;

import com.pelritec.android.cardmanageracr32.ACReader;
import com.pelritec.android.cardmanageracr32.CMPKCS11;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.io.ByteArrayInputStream;

/**
 * Stand-in for the native library libcmpkcs11-jni and the two PKCS#11 modules behind it: the
 * native methods of CMPKCS11. admin (or secure) false is the common token, true the qualified
 * one. Each token call finds the card only through the ACReader that the module was initialised
 * with (ShadowACReader): presence and ATR from CardStatus() and GetATR(), the card's identity
 * through Transmit(00 CA DF 20 00); it then works on that card's token state (SmartCard, Token).
 */
@Implements(CMPKCS11.class)
public class ShadowCMPKCS11 {

    private static final byte[] GET_IDENTITY = {0x00, (byte) 0xCA, (byte) 0xDF, 0x20, 0x00};

    private static volatile boolean initialized;
    private static volatile int lastError;

    @Implementation
    protected static int PKCS11GetLastError() {
        return lastError;
    }

    @Implementation
    protected static int PKCS11Initialize() {
        lastError = initialized ? 0x191 : 0; // CKR_CRYPTOKI_ALREADY_INITIALIZED
        initialized = true;
        return lastError;
    }

    @Implementation
    protected static int PKCS11Finalize() {
        lastError = initialized ? 0 : 0x190; // CKR_CRYPTOKI_NOT_INITIALIZED
        initialized = false;
        return lastError;
    }

    @Implementation
    protected static String[] PKCS11ListReaders() {
        if (!initialized) {
            lastError = 0x190;
            return null;
        }
        lastError = 0;
        String common = ShadowACReader.commonReaderName, qualified = ShadowACReader.qualifiedReaderName;
        if (common == null && qualified == null) {
            return new String[0];
        }
        if (common == null || qualified == null || common.equals(qualified)) {
            return new String[] {common != null ? common : qualified};
        }
        return new String[] {common, qualified};
    }

    /** The token that the module reaches through its reader, or null with lastError set. */
    private static Token token(boolean admin, String readerName) {
        if (!initialized) {
            lastError = 0x190;
            return null;
        }
        ACReader reader = admin ? ShadowACReader.qualifiedReader : ShadowACReader.commonReader;
        String name = admin ? ShadowACReader.qualifiedReaderName : ShadowACReader.commonReaderName;
        if (reader == null || !name.equals(readerName)) {
            lastError = 0x03; // CKR_SLOT_ID_INVALID
            return null;
        }
        if ((reader.CardStatus() & ACReader.CARD_PRES_NO_CHANGE) == 0 || reader.GetATR(0) == null) {
            lastError = 0xE0; // CKR_TOKEN_NOT_PRESENT
            return null;
        }
        byte[] r = reader.Transmit(GET_IDENTITY.clone());
        if (r == null) {
            lastError = reader.GetATR(0) == null ? 0xE0 : 0x30; // removed, or CKR_DEVICE_ERROR
            return null;
        }
        SmartCard card = null;
        if (r.length >= 2 && r[r.length - 2] == (byte) 0x90 && r[r.length - 1] == 0) {
            byte[] identity = new byte[r.length - 2];
            System.arraycopy(r, 0, identity, 0, identity.length);
            card = SmartCard.find(identity);
        }
        if (card == null) {
            lastError = 0xE1; // CKR_TOKEN_NOT_RECOGNIZED
            return null;
        }
        lastError = 0;
        return admin ? card.qualified : card.common;
    }

    /** The token, when its serial number is the one given; else null with lastError set. */
    private static Token token(boolean admin, String readerName, String serialNumber) {
        Token t = token(admin, readerName);
        if (t != null && !t.serialNumber.equals(serialNumber)) {
            lastError = 0xE0;
            return null;
        }
        return t;
    }

    private static int done(Token t, int rv, CMPKCS11.TokenInfo info) {
        fill(t, info);
        lastError = rv;
        return rv;
    }

    private static void fill(Token t, CMPKCS11.TokenInfo info) {
        info.label = t.label;
        info.manufacturerID = t.manufacturerID;
        info.model = t.model;
        info.serialNumber = t.serialNumber;
        info.flags = t.flags();
        info.ulMaxPinLen = t.maxPinLen;
        info.ulMinPinLen = t.minPinLen;
        info.ulTotalPublicMemory = t.totalPublicMemory;
        info.ulFreePublicMemory = t.freeMemory(t.totalPublicMemory, false);
        info.ulTotalPrivateMemory = t.totalPrivateMemory;
        info.ulFreePrivateMemory = t.freeMemory(t.totalPrivateMemory, true);
        info.hardwareVersion_High = 1;
        info.hardwareVersion_Low = 0;
        info.firmwareVersion_High = 2;
        info.firmwareVersion_Low = 0;
    }

    @Implementation
    protected static int PKCS11GetTokenInfo(boolean admin, String reader, CMPKCS11.TokenInfo tInfo) {
        Token t = token(admin, reader);
        return t == null ? lastError : done(t, 0, tInfo);
    }

    @Implementation
    protected static byte[][] PKCS11ListCertificates(boolean admin, String reader, String serialNumber) {
        Token t = token(admin, reader, serialNumber);
        if (t == null || t.certificates.isEmpty()) {
            return null;
        }
        return t.certificates.toArray(new byte[0][]);
    }

    @Implementation
    protected static int PKCS11InitToken(boolean admin, String reader, String serialNumber, String SOPIN,
            String pin, CMPKCS11.TokenInfo tInfo) {
        Token t = token(admin, reader, serialNumber);
        return t == null ? lastError : done(t, t.initToken(SOPIN, pin), tInfo);
    }

    @Implementation
    protected static int PKCS11InitPin(boolean admin, String reader, String serialNumber, String SOPIN,
            String pin, CMPKCS11.TokenInfo tInfo) {
        Token t = token(admin, reader, serialNumber);
        return t == null ? lastError : done(t, t.initPin(SOPIN, pin), tInfo);
    }

    @Implementation
    protected static int PKCS11ChangePin(boolean admin, String reader, String serialNumber, int userType,
            String oldPIN, String newPIN, CMPKCS11.TokenInfo tInfo) {
        Token t = token(admin, reader, serialNumber);
        return t == null ? lastError : done(t, t.changePin(userType, oldPIN, newPIN), tInfo);
    }

    /**
     * Stores a certificate with its RSA private key after the user's login, when the key's modulus
     * and public exponent are the certificate's. The arguments come in the order the caller gives
     * them: modulus, private exponent, public exponent, p, q, dp, dq, qinv, the key's ID, the
     * certificate's subject, issuer and serial number, its label and its DER encoding.
     */
    @Implementation
    protected static int PKCS11ImportRSACertificate(boolean admin, String reader, String serialNumber,
            String userPIN, byte[] n, byte[] d, byte[] e, byte[] p, byte[] q, byte[] dp, byte[] dq,
            byte[] qinv, byte[] id, byte[] subject, byte[] issuer, byte[] certSerial, String label,
            byte[] certificateEnc, CMPKCS11.TokenInfo tInfo) {
        Token t = token(admin, reader, serialNumber);
        if (t == null) {
            return lastError;
        }
        int rv = t.login(1, userPIN);
        if (rv != 0) {
            return done(t, rv, tInfo);
        }
        byte[] key;
        try {
            X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certificateEnc));
            RSAPublicKey pub = (RSAPublicKey) x509.getPublicKey();
            BigInteger modulus = new BigInteger(n);
            if (!pub.getModulus().equals(modulus) || !pub.getPublicExponent().equals(new BigInteger(e))
                    || !new BigInteger(p).multiply(new BigInteger(q)).equals(modulus)) {
                return done(t, 0x63, tInfo); // CKR_KEY_TYPE_INCONSISTENT
            }
            key = KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(modulus,
                    new BigInteger(e), new BigInteger(d), new BigInteger(p), new BigInteger(q),
                    new BigInteger(dp), new BigInteger(dq), new BigInteger(qinv))).getEncoded();
        } catch (Exception ex) {
            return done(t, 0x13, tInfo); // CKR_ATTRIBUTE_VALUE_INVALID
        }
        if (t.indexOf(certificateEnc) >= 0) {
            return done(t, 0x13, tInfo);
        }
        t.certificates.add(certificateEnc.clone());
        t.keys.add(key);
        return done(t, 0, tInfo);
    }

    /** Removes the certificate whose DER encoding is ID, with its key, after the user's login. */
    @Implementation
    protected static int PKCS11RemoveCertificate(boolean admin, String reader, String serialNumber,
            String userPIN, byte[] ID, CMPKCS11.TokenInfo tInfo) {
        Token t = token(admin, reader, serialNumber);
        if (t == null) {
            return lastError;
        }
        int rv = t.login(1, userPIN);
        if (rv == 0) {
            int i = t.indexOf(ID);
            if (i < 0) {
                rv = 0x82; // CKR_OBJECT_HANDLE_INVALID
            } else {
                t.certificates.remove(i);
                t.keys.remove(i);
            }
        }
        return done(t, rv, tInfo);
    }

    @Resetter
    public static void reset() {
        initialized = false;
        lastError = 0;
    }
}
