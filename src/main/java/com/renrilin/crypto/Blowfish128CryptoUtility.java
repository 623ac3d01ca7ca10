package com.renrilin.crypto;

import com.renrilin.io.CompressUtility;

import java.io.IOException;
import java.io.Serializable;

/**
 * Keeps an object encrypted: serialized and deflated (CompressUtility), then encrypted with
 * Blowfish128 under the given key.
 */
public class Blowfish128CryptoUtility {

    public static byte[] encryptObject(byte[] key, Serializable object) throws IOException, CryptoException {
        return new Blowfish128(key).encrypt(CompressUtility.compressObject(object));
    }

    /**
     * @throws CryptoException if the bytes were not encrypted with this key
     * @throws IOException if they do not hold an object
     */
    public static Object decryptObject(byte[] key, byte[] bytes) throws IOException, CryptoException {
        return CompressUtility.uncompressObject(new Blowfish128(key).decrypt(bytes));
    }
}
