package com.obvario.audiojack;

import java.util.Arrays;

/**
 * One of the future key registers of a DUKPT receiver: a 16-byte key and whether it holds one.
 */
class KeyRegister {

    private final byte[] key = new byte[16];
    private boolean valid;

    KeyRegister() {
    }

    /** Returns the register's own array, which the caller may write into. */
    byte[] getKey() {
        return key;
    }

    boolean isValid() {
        return valid;
    }

    void setValid(boolean valid) {
        this.valid = valid;
    }

    /** Overwrites the key with zeros. */
    void clear() {
        Arrays.fill(key, (byte) 0);
    }
}
