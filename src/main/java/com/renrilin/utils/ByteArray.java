package com.renrilin.utils;

import com.renrilin.crypto.MD5Value;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * An immutable-by-contract byte array with value equality, usable as a map or index key.
 * array() hands out the backing array itself.
 */
public class ByteArray implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final HexFormat HEX = HexFormat.of();

    private final byte[] bytes;

    public ByteArray(byte[] bytes) {
        this.bytes = bytes;
    }

    /** The bytes of first followed by those of second. */
    public ByteArray(ByteArray first, ByteArray second) {
        this.bytes = Arrays.copyOf(first.bytes, first.bytes.length + second.bytes.length);
        System.arraycopy(second.bytes, 0, this.bytes, first.bytes.length, second.bytes.length);
    }

    public byte[] array() {
        return bytes;
    }

    public int length() {
        return bytes.length;
    }

    public boolean startsWith(ByteArray prefix) {
        return prefix.bytes.length <= bytes.length
                && Arrays.equals(bytes, 0, prefix.bytes.length, prefix.bytes, 0, prefix.bytes.length);
    }

    public byte[] subArray(int offset, int length) {
        return Arrays.copyOfRange(bytes, offset, offset + length);
    }

    /** @return the MD5 of the bytes. */
    public MD5Value getChecksum() {
        try {
            return new MD5Value(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** @return the bytes as lower-case hex, two digits a byte. */
    public String asHex() {
        return asHex(bytes);
    }

    public static String asHex(byte[] bytes) {
        return HEX.formatHex(bytes);
    }

    /**
     * @throws IllegalArgumentException if the text is not an even number of hex digits.
     */
    public static byte[] fromHex(String hex) {
        return HEX.parseHex(hex);
    }

    public static boolean equals(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArray && Arrays.equals(bytes, ((ByteArray) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
