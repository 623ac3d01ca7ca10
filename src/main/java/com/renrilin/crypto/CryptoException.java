package com.renrilin.crypto;

/**
 * Encrypting or decrypting failed, e.g. the data was not encrypted with this key.
 */
public class CryptoException extends Exception {

    private static final long serialVersionUID = 1L;

    public CryptoException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
