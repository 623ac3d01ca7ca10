package com.ixlatra.common;

import com.renrilin.crypto.SecureRandomUtil;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.utils.Base64;
import com.renrilin.utils.ByteArray;

/**
 * A secret encryption key, normally 448 bits (56 bytes). Its text form (encode) is one line of
 * Base64; line breaks and spaces in a text form are ignored when it is read back.
 */
public class PrivateKey extends ByteArray {

    private static final long serialVersionUID = 1L;

    private static final int KEY_LENGTH = 448 / 8;

    private static final Base64 base64 = new Base64();

    /** A new random 448-bit key. */
    public PrivateKey() {
        super(SecureRandomUtil.getBytes(KEY_LENGTH));
    }

    /**
     * @throws DebugRuntimeException if require448 and the key is not 448 bits.
     */
    public PrivateKey(byte[] keyBytes, boolean require448) {
        super(keyBytes);
        if (require448 && keyBytes.length != KEY_LENGTH) {
            throw new DebugRuntimeException("Private key is not 448 bits, bits=" + (keyBytes.length * 8));
        }
    }

    /** Reads a 448-bit key from its text form. */
    public PrivateKey(String encoded) {
        this(encoded, true);
    }

    /**
     * @throws RuntimeException if the text is not Base64 or, with require448, not a 448-bit key.
     */
    public PrivateKey(String encoded, boolean require448) {
        this(base64.decode(encoded), require448);
    }

    /** @return true if the text is the text form of a 448-bit key. */
    public static boolean isValid(String encoded) {
        if (encoded == null) {
            return false;
        }
        try {
            return base64.decode(encoded).length == KEY_LENGTH;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public String encode() {
        return base64.encodeWithoutNewlines(array());
    }
}
