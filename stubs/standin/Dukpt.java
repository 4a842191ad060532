package standin;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The originating side of DUKPT (ANSI X9.24-1) for the reader stand-in: the key of a transaction
 * from the initial key (IPEK) and the key serial number, the data encryption and MAC variants of
 * that key, and the masking of track data.
 */
final class Dukpt {

    static final int MAX_COUNTER = 0x1FFFFF;

    private static final byte[] C0 = SmartCard.hex("C0C0C0C000000000C0C0C0C000000000");

    private Dukpt() {
    }

    /**
     * The transaction key: starting from the IPEK, for each bit of the encryption counter from
     * the highest down, the bit is set in the KSN register and the key goes through the
     * non-reversible key generation process with that register.
     */
    static byte[] sessionKey(byte[] ipek, byte[] ksn) throws Exception {
        long register = 0;
        for (int i = 2; i < 10; i++) {
            register = (register << 8) | (ksn[i] & 0xFF);
        }
        int counter = (int) (register & MAX_COUNTER);
        register &= ~(long) MAX_COUNTER;
        byte[] key = ipek.clone();
        for (int bit = 1 << 20; bit != 0; bit >>= 1) {
            if ((counter & bit) != 0) {
                register |= bit;
                key = nonReversible(key, register);
            }
        }
        return key;
    }

    private static byte[] nonReversible(byte[] key, long register) throws Exception {
        byte[] r = new byte[8];
        for (int i = 0; i < 8; i++) {
            r[i] = (byte) (register >> (56 - 8 * i));
        }
        byte[] right = half(key, r);
        byte[] shifted = xor(key, C0);
        byte[] left = half(shifted, r);
        byte[] out = Arrays.copyOf(left, 16);
        System.arraycopy(right, 0, out, 8, 8);
        return out;
    }

    /** (R xor Kr) encrypted with DES under Kl, then xor Kr. */
    private static byte[] half(byte[] key, byte[] r) throws Exception {
        byte[] kr = Arrays.copyOfRange(key, 8, 16);
        byte[] block = xor(r, kr);
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 8), "DES"));
        return xor(des.doFinal(block), kr);
    }

    private static byte[] variant(byte[] key, int index) {
        byte[] mask = new byte[16];
        mask[index] = (byte) 0xFF;
        mask[index + 8] = (byte) 0xFF;
        return xor(key, mask);
    }

    private static byte[] tdesKey(byte[] key16) {
        byte[] k = Arrays.copyOf(key16, 24);
        System.arraycopy(key16, 0, k, 16, 8);
        return k;
    }

    /** Data encryption (request) key: the data variant, encrypted under itself with triple DES. */
    static byte[] dataKey(byte[] key) throws Exception {
        byte[] v = variant(key, 5);
        Cipher tdes = Cipher.getInstance("DESede/ECB/NoPadding");
        tdes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(tdesKey(v), "DESede"));
        return tdes.doFinal(v);
    }

    /** Triple DES in CBC mode with a zero IV under the data encryption key. */
    static byte[] encrypt(byte[] key, byte[] plain) throws Exception {
        Cipher tdes = Cipher.getInstance("DESede/CBC/NoPadding");
        tdes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(tdesKey(dataKey(key)), "DESede"),
                new IvParameterSpec(new byte[8]));
        return tdes.doFinal(plain);
    }

    /** ANSI X9.19 retail MAC under the MAC (request) variant of the key. */
    static byte[] mac(byte[] key, byte[] data) throws Exception {
        byte[] k = variant(key, 6);
        Cipher left = Cipher.getInstance("DES/CBC/NoPadding");
        left.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(k, 8), "DES"), new IvParameterSpec(new byte[8]));
        byte[] chain = left.doFinal(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
        byte[] last = Arrays.copyOfRange(chain, chain.length - 8, chain.length);
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(k, 8, 16), "DES"));
        last = des.doFinal(last);
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(k, 8), "DES"));
        return des.doFinal(last);
    }

    /** The track with the account number's digits masked but for the first six and the last four. */
    static String mask(String track) {
        int start = track.startsWith("%B") ? 2 : track.startsWith(";") ? 1 : 0;
        int end = start;
        while (end < track.length() && Character.isDigit(track.charAt(end))) {
            end++;
        }
        StringBuilder b = new StringBuilder(track);
        for (int i = start + 6; i < end - 4; i++) {
            b.setCharAt(i, '*');
        }
        return b.toString();
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] r = new byte[a.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) (a[i] ^ b[i]);
        }
        return r;
    }
}
