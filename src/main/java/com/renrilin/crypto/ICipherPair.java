package com.renrilin.crypto;

/**
 * A cipher with its key, as readers of encrypted archive data use it.
 */
public interface ICipherPair {

    byte[] encrypt(byte[] data) throws CryptoException;

    /**
     * @throws CryptoException if the data was not encrypted with this key.
     */
    byte[] decrypt(byte[] data) throws CryptoException;
}
