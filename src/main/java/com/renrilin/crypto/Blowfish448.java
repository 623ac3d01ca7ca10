package com.renrilin.crypto;

import com.renrilin.exception.DebugRuntimeException;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish with a 448-bit key (JDK javax.crypto, ECB with PKCS5 padding, so equal input gives
 * equal output). Key bytes are cut or zero-padded to the key size.
 */
public class Blowfish448 {

    private static final String TRANSFORMATION = "Blowfish/ECB/PKCS5Padding";

    private final SecretKeySpec key;

    public Blowfish448(byte[] key) {
        this(key, 448);
    }

    /**
     * @param bits key size, 32 to 448 in steps of 8.
     */
    public Blowfish448(byte[] key, int bits) {
        this.key = new SecretKeySpec(Arrays.copyOf(key, bits / 8), "Blowfish");
    }

    public byte[] encrypt(byte[] data) {
        return run(Cipher.ENCRYPT_MODE, data);
    }

    /**
     * @throws DebugRuntimeException if the data was not encrypted with this key.
     */
    public byte[] decrypt(byte[] data) {
        return run(Cipher.DECRYPT_MODE, data);
    }

    private byte[] run(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new DebugRuntimeException("Blowfish " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt")
                    + " failed, " + e.getMessage(), e);
        }
    }
}
