package com.renrilin.crypto;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish with a 128-bit key, made like {@link Blowfish448} (JDK javax.crypto, ECB with PKCS5
 * padding, so equal input gives equal output). It takes the first 16 bytes of the key, so it can
 * be built from the same 56 key bytes as the 448-bit cipher.
 */
public class Blowfish128 implements ICipherPair {

    private static final String TRANSFORMATION = "Blowfish/ECB/PKCS5Padding";

    private final SecretKeySpec key;

    public Blowfish128(byte[] key) {
        this.key = new SecretKeySpec(Arrays.copyOf(key, 16), "Blowfish");
    }

    public byte[] encrypt(byte[] data) throws CryptoException {
        return run(Cipher.ENCRYPT_MODE, data);
    }

    /**
     * @throws CryptoException if the data was not encrypted with this key.
     */
    public byte[] decrypt(byte[] data) throws CryptoException {
        return run(Cipher.DECRYPT_MODE, data);
    }

    private byte[] run(int mode, byte[] data) throws CryptoException {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Blowfish128 " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt")
                    + " failed, " + e.getMessage(), e);
        }
    }
}
