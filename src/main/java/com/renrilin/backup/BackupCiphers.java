package com.renrilin.backup;

import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.ICipherPair;

/**
 * The ciphers made from one data key. Archive paths are encrypted with the 128-bit Blowfish
 * cipher built from the key's bytes (as BackupManager builds its cipher128).
 */
public class BackupCiphers {

    private final ICipherPair defaultCipherPair128;

    public BackupCiphers(byte[] key) {
        this.defaultCipherPair128 = new Blowfish128(key);
    }

    public ICipherPair getDefaultCipherPair128() {
        return defaultCipherPair128;
    }
}
