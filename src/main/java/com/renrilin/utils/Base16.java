package com.renrilin.utils;

/**
 * Hexadecimal text for bytes: two lower-case digits a byte.
 */
public class Base16 {

    public String encode(byte[] bytes) {
        return ByteArray.asHex(bytes);
    }

    public byte[] decode(String text) {
        return ByteArray.fromHex(text);
    }
}
