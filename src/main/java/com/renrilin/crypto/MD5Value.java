package com.renrilin.crypto;

import com.renrilin.utils.ByteArray;

import java.nio.ByteBuffer;

/**
 * An MD5 digest; shown as hex.
 */
public class MD5Value extends ByteArray {

    private static final long serialVersionUID = 1L;

    /** 16 zero bytes: no digest. */
    public static final MD5Value NULL = new MD5Value(new byte[16]);

    public MD5Value(byte[] md5) {
        super(md5);
    }

    public static boolean isNull(MD5Value value) {
        return value == null || NULL.equals(value);
    }

    /** Reads the next 16 bytes of the buffer. */
    public static byte[] getMD5Bytes(ByteBuffer buffer) {
        byte[] md5 = new byte[16];
        buffer.get(md5);
        return md5;
    }

    @Override
    public String toString() {
        return asHex();
    }
}
