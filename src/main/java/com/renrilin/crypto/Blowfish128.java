package com.renrilin.crypto;

import com.renrilin.exception.DebugRuntimeException;

/**
 * Blowfish with a 128-bit key, through {@link Blowfish448} at 128 bits. It takes the first 16 bytes
 * of the key, so it can be built from the same 56 key bytes as the 448-bit cipher.
 */
public class Blowfish128 implements ICipherPair {

    private final Blowfish448 cipher;

    public Blowfish128(byte[] key) {
        this.cipher = new Blowfish448(key, 128);
    }

    public byte[] encrypt(byte[] data) throws CryptoException {
        try {
            return cipher.encrypt(data);
        } catch (DebugRuntimeException e) {
            throw new CryptoException(e.getMessage(), e.getCause());
        }
    }

    /**
     * @throws CryptoException if the data was not encrypted with this key.
     */
    public byte[] decrypt(byte[] data) throws CryptoException {
        try {
            return cipher.decrypt(data);
        } catch (DebugRuntimeException e) {
            throw new CryptoException(e.getMessage(), e.getCause());
        }
    }
}
