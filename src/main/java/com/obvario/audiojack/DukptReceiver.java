package com.obvario.audiojack;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The implementation of the DUKPT (Derived Unique Key Per Transaction) receiver.
 *
 * <p>Applications should call the available static methods to calculate a PIN encryption, MAC
 * request, MAC response, data encryption request, or data encryption response key using the current
 * DUKPT key. Applications may call <code>generateMac</code> to calculate a Message
 * Authentication Code (MAC). Applications may also call <code>compareKeySerialNumber</code>
 * to check if two key serial numbers have identical Initial PIN Encryption Keys (IPEK)
 * and <code>getEncryptionCounter</code> to obtain the encryption counter value of a key
 * serial number.</p>
 */
public class DukptReceiver {
    /**
     * The maximum encryption counter value.
     */
    public static final int MAX_ENCRYPTION_COUNT = 2097151;

    /**
     * One register per counter bit: register i belongs to bit 1 << (20 - i), so register 0 is bit
     * 20 and register 20 is bit 0.
     */
    private KeyRegister[] keyRegisters = new KeyRegister[21];

    /**
     * The 21 counter bits (low 5 bits of byte 7 plus bytes 8 and 9) are kept in encryptionCounter
     * instead; loadInitialKey zeroes them here, setKeySerialNumber copies them unchanged.
     */
    private byte[] keySerialNumber = new byte[10];
    private int encryptionCounter;

    /**
     * Creates a new instance of DukptReceiver.
     */
    public DukptReceiver() {
        for (int i = 0; i < keyRegisters.length; i++) {
            keyRegisters[i] = new KeyRegister();
        }
    }

    /**
     * Gets the current key serial number.
     *
     * @return The current key serial number. The length is 10 bytes.
     */
    public byte[] getKeySerialNumber() {
        // Works on a copy so the stored serial keeps its own counter bits. The OR assumes those
        // bits are zero: counter 0x012345 gives byte 7 |= 0x01, byte 8 |= 0x23, byte 9 |= 0x45.
        byte[] ksn = new byte[keySerialNumber.length];
        System.arraycopy(keySerialNumber, 0, ksn, 0, ksn.length);
        ksn[7] |= (byte) ((encryptionCounter >> 16) & 0x1F);
        ksn[8] |= (byte) (encryptionCounter >> 8);
        ksn[9] |= (byte) (encryptionCounter);
        return ksn;
    }

    /**
     * Sets the current key serial number.
     *
     * @param keySerialNumber The new key serial number. The length is 10 bytes.
     */
    public void setKeySerialNumber(final byte[] keySerialNumber) {
        if (keySerialNumber == null) {
            throw new IllegalArgumentException("The key serial number is null.");
        }

        if (keySerialNumber.length != 10) {
            throw new IllegalArgumentException(
                    "The key serial number length is not equal to 10.");
        }

        // Copied, so later changes to the caller's array do not affect this receiver.
        System.arraycopy(keySerialNumber, 0, this.keySerialNumber, 0, 10);
    }

    /**
     * Gets the current encryption counter value. Encryption counter is a part of the key serial
     * number (contains 21 bits). This method is alternative to call <code>getKeySerialNumber()</code>.
     *
     * @return The encryption counter value.
     */
    public int getEncryptionCounter() {
        return encryptionCounter;
    }

    /**
     * Loads the initial key and derives the future keys. The encryption counter in the key serial
     * number is cleared. This method should be called after calling <code>setKeySerialNumber</code>.
     *
     * @param ipek The initial key. The length is 16 bytes.
     */
    public void loadInitialKey(final byte[] ipek) {
        if (ipek == null) {
            throw new IllegalArgumentException("The initial key is null.");
        }

        if (ipek.length != 16) {
            throw new IllegalArgumentException("The initial key length is not equal to 16.");
        }

        // Set the encryption counter to zero
        keySerialNumber[7] &= 0xE0;
        // Clears the 21 counter bits but keeps the top 3 bits of byte 7, which are part of the
        // fixed serial.
        keySerialNumber[8] = 0x00;
        keySerialNumber[9] = 0x00;

        // With counter 0 every register 0..20 is filled from ipek, register i using bit 1 << (20 -
        // i). The counter then becomes 1, so the first getKey uses register 20.
        encryptionCounter = 0;

        // Initialize all key registers
        deriveKeys(ipek, 1 << 20, 0);

        // Increment the encryption counter
        encryptionCounter++;
    }

    /**
     * Gets the current DUKPT session key. Applications should call one of the available
     * static methods to calculate a PIN encryption, MAC request, MAC response, data encryption
     * request, or data encryption response key.
     *
     * @return The current DUKPT session key in binary format, or null if the DUKPT key is not
     * available. Length is 16 bytes.
     */
    public byte[] getKey() {
        // c tracks the lowest set bit of the counter and i its register; they move together, c = 1
        // << (20 - i).
        int c = 1;
        int i = 20;
        int exp = 0;
        int bitCount = 0;
        boolean found = false;
        byte[] sessionKey = null;
        KeyRegister keyReg = null;

        // Beyond the 21-bit range (MAX_ENCRYPTION_COUNT) no key is left, so null is returned.
        if (encryptionCounter > 0x1FFFFF) {
            return sessionKey;
        }

        // First pass - find a valid key register
        while (!found) {
            // Find the right most '1' bit of encryption counter
            while (i > 0 && ((encryptionCounter & c) == 0)) {
                // For counter 6 (binary 110) this stops at c = 2, i = 19. For counter 0 it stops
                // at i = 0 with c = 1 << 20.
                c = c << 1;
                i--;
            }

            // After a skip, counter += c carries the lowest set bit higher, so the search resumes
            // from the current c and i instead of restarting at bit 0.
            keyReg = keyRegisters[i];
            if (keyReg.isValid()) {
                // Key register available. Exit first pass
                found = true;
            } else {
                // Key register not available. Skip to the next counter value
                encryptionCounter += c;

                // Exit first pass when end of encryption counter is reached
                if (encryptionCounter > 0x1FFFFF) {
                    break;
                }
            }
        }

        // Second pass - if first pass successful, return the key and derive the next keys
        if (found) {
            keyReg = keyRegisters[i];
            // The caller gets a separate copy; the register is then marked invalid, so each
            // register key is returned only once until rederived.
            sessionKey = new byte[keyReg.getKey().length];
            System.arraycopy(keyReg.getKey(), 0, sessionKey, 0, sessionKey.length);

            // Count the number of '1' bits in encryption counter
            for (exp = 1 << 20; exp != 0; exp >>= 1) {
                if ((encryptionCounter & exp) != 0) {
                    bitCount++;
                }
            }

            // Derive the future keys if there are less than ten '1' bits in the encryption counter
            if (bitCount < 10) {
                // Fills registers i+1..20 from this register's key, starting with the bit just
                // below c; e.g. counter 6 (c = 2, i = 19) derives only register 20 with bit 1,
                // then the counter becomes 7. Runs before the register is cleared because it reads
                // its key.
                deriveKeys(keyReg.getKey(), c >> 1, i + 1);

                // Increment encryption counter
                encryptionCounter++;
            } else {
                // With ten or more set bits no lower registers are filled; adding c jumps past
                // counters with more set bits, e.g. 0x3FF becomes 0x400.
                encryptionCounter += c;
            }

            // Clear register
            keyReg.clear();
            keyReg.setValid(false);
        }

        // Return the session key, normally need key variant for different purpose
        return sessionKey;
    }

    /**
     * Calculates the PIN encryption key from the DUKPT session key.
     *
     * @param dukptSessionKey The DUKPT session key.
     *
     * @return The resulting PIN encryption key. Length is 16 bytes.
     */
    public static byte[] generatePinEncryptionKey(final byte[] dukptSessionKey) {
        if (dukptSessionKey == null) {
            throw new IllegalArgumentException("The key is null.");
        }

        if (dukptSessionKey.length != 16) {
            throw new IllegalArgumentException("The key length is not equal to 16.");
        }

        // The variants differ only in which byte of each 8-byte half is flipped: PIN 7/15, MAC
        // request 6/14, MAC response 4/12, data request 5/13, data response 3/11.
        byte[] mask = new byte[16];

        mask[7] = (byte) 0xFF;
        mask[15] = (byte) 0xFF;

        return xorBlocks(dukptSessionKey, mask);
    }

    /**
     * Calculates the MAC request key from the DUKPT session key.
     *
     * @param dukptSessionKey The DUKPT session key.
     *
     * @return The resulting MAC request key. Length is 16 bytes.
     */
    public static byte[] generateMacRequestKey(final byte[] dukptSessionKey) {
        if (dukptSessionKey == null) {
            throw new IllegalArgumentException("The key is null.");
        }

        if (dukptSessionKey.length != 16) {
            throw new IllegalArgumentException("The key length is not equal to 16.");
        }

        byte[] mask = new byte[16];

        mask[6] = (byte) 0xFF;
        mask[14] = (byte) 0xFF;

        return xorBlocks(dukptSessionKey, mask);
    }

    /**
     * Calculates the MAC response key from the DUKPT session key.
     *
     * @param dukptSessionKey The DUKPT session key.
     *
     * @return The resulting MAC response key. Length is 16 bytes.
     */
    public static byte[] generateMacResponseKey(final byte[] dukptSessionKey) {
        if (dukptSessionKey == null) {
            throw new IllegalArgumentException("The key is null.");
        }

        if (dukptSessionKey.length != 16) {
            throw new IllegalArgumentException("The key length is not equal to 16.");
        }

        byte[] mask = new byte[16];

        mask[4] = (byte) 0xFF;
        mask[12] = (byte) 0xFF;

        return xorBlocks(dukptSessionKey, mask);
    }

    /**
     * Calculates the data encryption request key from the DUKPT session key.
     *
     * @param dukptSessionKey The DUKPT session key.
     *
     * @return The resulting data encryption request key. Length is 16 bytes.
     */
    public static byte[] generateDataEncryptionRequestKey(final byte[] dukptSessionKey) {
        if (dukptSessionKey == null) {
            throw new IllegalArgumentException("The key is null.");
        }

        if (dukptSessionKey.length != 16) {
            throw new IllegalArgumentException("The key length is not equal to 16.");
        }

        byte[] mask = new byte[16];

        // The data keys also encrypt the masked key with itself (see tripleDesEncrypt), so they
        // are not a plain XOR of the session key.
        mask[5] = (byte) 0xFF;
        mask[13] = (byte) 0xFF;

        return tripleDesEncrypt(dukptSessionKey, mask);
    }

    /**
     * Calculates the data encryption response key from the DUKPT session key.
     *
     * @param dukptSessionKey The DUKPT session key.
     *
     * @return The resulting data encryption response key. Length is 16 bytes.
     */
    public static byte[] generateDataEncryptionResponseKey(final byte[] dukptSessionKey) {
        if (dukptSessionKey == null) {
            throw new IllegalArgumentException("The key is null.");
        }

        if (dukptSessionKey.length != 16) {
            throw new IllegalArgumentException("The key length is not equal to 16.");
        }

        byte[] mask = new byte[16];

        mask[3] = (byte) 0xFF;
        mask[11] = (byte) 0xFF;

        return tripleDesEncrypt(dukptSessionKey, mask);
    }

    /**
     * Calculates a Message Authentication Code (MAC) of specified data using the ANSI X9.19 algorithm.
     *
     * @param macKey The MAC request or response key. Length is 16 bytes.
     * @param input The data that requires the MAC results. The length is greater than zero bytes.
     *
     * @return Resulting MAC. Length is 8 bytes.
     */
    public static byte[] generateMac(final byte[] macKey, final byte[] input) {
        if (macKey == null) {
            throw new IllegalArgumentException("The key is null.");
        }

        if (macKey.length != 16) {
            throw new IllegalArgumentException("The key length is not equal to 16.");
        }

        if (input == null) {
            throw new IllegalArgumentException("The input is null.");
        }

        if (input.length == 0) {
            throw new IllegalArgumentException("The input length is equal to zero.");
        }

        // block1 starts as eight zero bytes and serves as the chaining value: each 8-byte chunk is
        // XORed into the previous DES output and encrypted with key1.
        byte[] mac = new byte[8];
        byte[] key1 = new byte[8];
        byte[] key2 = new byte[8];
        byte[] block1 = new byte[8];
        byte[] block2 = new byte[8];

        // Split the key into key 1 and key 2
        System.arraycopy(macKey, 0, key1, 0, 8);
        System.arraycopy(macKey, 8, key2, 0, 8);

        // Encrypt with DES
        for (int k = 0, length = input.length; length > 0; ) {
            int count = 0;

            if (length > 8) {
                count = 8;
            } else {
                count = length;
            }

            for (int i = 0; i < count; i++) {
                block1[i] ^= input[k + i];
            }

            // Pad with zeros
            if (count < 8) {
                // XOR with zero changes nothing: the trailing bytes of a short last chunk keep the
                // previous output, which equals the zero-padded chunk XOR the chain value. E.g. 10
                // input bytes make two blocks, the second with 2 data bytes and 6 of padding.
                for (int i = count; i < 8; i++) {
                    block1[i] ^= 0x00;
                }
            }

            try {
                desEncrypt(key1, block1, block2);
            } catch (GeneralSecurityException e) { }

            System.arraycopy(block2, 0, block1, 0, 8);

            length -= count;
            k += count;
        }

        // Decrypt with DES
        try {
            // The last chained block is decrypted with key2 into block2, then encrypted again with
            // key1 into mac.
            SecretKeySpec secretKey = new SecretKeySpec(key2, "DES");
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            cipher.doFinal(block1, 0, block1.length, block2);
        } catch (GeneralSecurityException e) { }

        // Encrypt with DES
        try {
            desEncrypt(key1, block2, mac);
        } catch (GeneralSecurityException e) { }

        return mac;
    }

    /**
     * Compares two key serial numbers and checks if their Initial PIN Encryption Keys (IPEK) are
     * identical or not. It returns <code>true</code> only if both key serial numbers have identical
     * Initial PIN Encryption Keys (IPEK), otherwise it returns <code>false</code>.
     *
     * @param keySerialNumber1 The key serial number.
     * @param keySerialNumber2 The key serial number.
     *
     * @return Whether the Initial PIN Encryption Keys (IPEK) of the two key serial numbers are
     * identical or not.
     */
    public static boolean compareKeySerialNumber(
            final byte[] keySerialNumber1, final byte[] keySerialNumber2) {
        int i = 0; // loop counter
        boolean result = false;
        byte b1 = 0;
        byte b2 = 0;

        // Null or wrong-length input yields false rather than an exception, unlike
        // getEncryptionCounter.
        if ((keySerialNumber1 == null) || (keySerialNumber1.length != 10) ||
                (keySerialNumber2 == null) || (keySerialNumber2.length != 10)) {
            return false;
        }

        result = true;
        // Only bytes 0-6 and the top 3 bits of byte 7 are compared; the 21 counter bits are
        // ignored, so serials differing only in bytes 8 and 9 still match.
        for (i = 0; i < 7; i++) {
            if (result && (keySerialNumber1[i] == keySerialNumber2[i])) {
                result = true;
            } else {
                result = false;
            }

            if (!result) {
                break;
            }
        }

        if (result) {
            b1 = (byte) (keySerialNumber1[7] & 0xE0);
            b2 = (byte) (keySerialNumber2[7] & 0xE0);
            if (b1 == b2) {
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * Gets the encryption counter value from a key serial number.
     *
     * @param keySerialNumber The key serial number. The length is 10 bytes.
     *
     * @return The encryption counter value from the key serial number.
     */
    public static int getEncryptionCounter(final byte[] keySerialNumber) {
        int ec = 0;

        if (keySerialNumber == null) {
            throw new IllegalArgumentException("The key serial number is null.");
        }

        if (keySerialNumber.length != 10) {
            throw new IllegalArgumentException("The key serial number length is not equal to 10.");
        }

        // Inverse of the merge in getKeySerialNumber: bytes 7-9 = E1 23 45 give 0x012345; the top
        // 3 bits of byte 7 are dropped, so the result never exceeds MAX_ENCRYPTION_COUNT.
        ec |= (keySerialNumber[7] & 0x1F) << 16;
        ec |= (keySerialNumber[8] & 0xFF) << 8;
        ec |= (keySerialNumber[9] & 0xFF);

        return ec;
    }

    /**
     * Fills registers keyRegStartIndex..20 from the 16-byte key passed as ipek. Each register uses
     * serial bytes 2-9 ORed with the current counter and one bit exp, which halves per register.
     * Every register derives from that same input key, not from the previous register.
     */
    private void deriveKeys(final byte[] ipek, final int initialExp, final int keyRegStartIndex) {
        ByteBuffer leftHalfByteBuffer = ByteBuffer.allocate(8);
        int exp = initialExp;
        int keyRegIndex = 0;

        for (keyRegIndex = keyRegStartIndex; keyRegIndex < 21; keyRegIndex++, exp >>= 1) {
            // Reloaded from the serial on each pass so only this register's exp bit is set;
            // getLong is big-endian, so the counter bits land in serial bytes 7-9.
            leftHalfByteBuffer.put(keySerialNumber, 2, 8);
            ((Buffer) leftHalfByteBuffer).flip();

            long mask = leftHalfByteBuffer.getLong();
            mask |= encryptionCounter;
            mask |= exp;
            // The absolute put leaves position at 8; flip resets it to 0 so the next pass's put
            // starts at the front.
            leftHalfByteBuffer.putLong(0, mask);
            ((Buffer) leftHalfByteBuffer).flip();

            // The backing array itself, so it already holds the ORed bytes.
            byte[] left = leftHalfByteBuffer.array();
            byte[] regK = keyRegisters[keyRegIndex].getKey();
            byte[] dataBlock = new byte[8];
            byte[] leftHalf = new byte[8];
            byte[] rightHalf = new byte[8];
            byte[] regKLeftHalf = new byte[8];
            byte[] regKRightHalf = new byte[8];
            byte[] constant = {
                    (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0,
                    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
            };

            System.arraycopy(left, 0, leftHalf, 0, 8);
            System.arraycopy(ipek, 0, regKLeftHalf, 0, 8);
            System.arraycopy(ipek, 8, regKRightHalf, 0, 8);

            // Right half of the new key: DES under the key's left half over (data XOR key right
            // half), then XOR key right half again.
            for (int i = 0; i < 8; i++) {
                dataBlock[i] = (byte) (leftHalf[i] ^ regKRightHalf[i]);
            }

            try {
                Arrays.fill(rightHalf, (byte) 0);
                desEncrypt(regKLeftHalf, dataBlock, rightHalf);
            } catch (GeneralSecurityException e) { }

            System.arraycopy(rightHalf, 0, dataBlock, 0, 8);

            for (int i = 0; i < 8; i++) {
                dataBlock[i] ^= regKRightHalf[i];
            }

            // The left half repeats the same steps with both key halves XORed with constant.
            for (int i = 0; i < 8; i++) {
                regKLeftHalf[i] ^= constant[i];
                regKRightHalf[i] ^= constant[i];
            }

            for (int i = 0; i < 8; i++) {
                leftHalf[i] ^= regKRightHalf[i];
            }

            try {
                Arrays.fill(rightHalf, (byte) 0);
                desEncrypt(regKLeftHalf, leftHalf, rightHalf);
            } catch (GeneralSecurityException e) { }

            System.arraycopy(rightHalf, 0, leftHalf, 0, 8);

            for (int i = 0; i < 8; i++) {
                leftHalf[i] ^= regKRightHalf[i];
            }

            // Set key
            System.arraycopy(leftHalf, 0, regK, 0, 8);
            // The register key is stored as leftHalf followed by dataBlock, 16 bytes.
            System.arraycopy(dataBlock, 0, regK, 8, 8);

            // Mark the key register as valid
            keyRegisters[keyRegIndex].setValid(true);
        }
    }

    /**
     * ECB without padding: input must be whole 8-byte blocks and the key 8 bytes; every caller
     * passes one 8-byte block.
     */
    private static void desEncrypt(final byte[] key, final byte[] input, final byte[] output)
            throws GeneralSecurityException {
        SecretKeySpec secretKey = new SecretKeySpec(key, "DES");
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        cipher.doFinal(input, 0, input.length, output);
    }

    /**
     * Both blocks must hold at least 16 bytes; callers check the key length before calling.
     */
    private static byte[] xorBlocks(final byte[] block1, final byte[] block2) {
        byte[] block3 = new byte[16];
        for (int i = 0; i < block3.length; i++) {
            block3[i] = (byte) (block1[i] ^ block2[i]);
        }

        return block3;
    }

    /**
     * The 16-byte masked key K1|K2 becomes the 24-byte key K1|K2|K1, and its own two 8-byte blocks
     * are encrypted in ECB, giving 16 bytes.
     */
    private static byte[] tripleDesEncrypt(final byte[] input, final byte[] mask) {
        byte[] block1 = new byte[16];
        byte[] key = new byte[24];
        byte[] block2 = new byte[16];

        for (int i = 0; i < input.length; i++) {
            block1[i] = (byte) (input[i] ^ mask[i]);
        }

        System.arraycopy(block1, 0, key, 0, block1.length);
        System.arraycopy(block1, 0, key, 16, 8);

        try {
            SecretKeySpec secretKey = new SecretKeySpec(key, "DESede");
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            cipher.doFinal(block1, 0, block1.length, block2);
        } catch (GeneralSecurityException e) { }

        return block2;
    }
}
