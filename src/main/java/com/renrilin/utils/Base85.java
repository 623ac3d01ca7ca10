package com.renrilin.utils;

/**
 * Base85 text for binary data, in the Z85 alphabet, which has no comma, quote or backslash, so
 * the text can stand in a CSV field. Each 4 bytes give 5 characters; a last group of n < 4 bytes
 * gives n + 1 characters.
 */
public class Base85 {

    private static final char[] ALPHABET =
            "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ.-:+=^!/*?&<>()[]{}@%$#".toCharArray();

    public static String encode(byte[] bytes) {
        StringBuilder sb = new StringBuilder((bytes.length + 3) / 4 * 5);
        char[] group = new char[5];
        for (int i = 0; i < bytes.length; i += 4) {
            int n = Math.min(4, bytes.length - i);
            long value = 0;
            for (int j = 0; j < 4; j++) {
                value = (value << 8) | (j < n ? bytes[i + j] & 0xFF : 0);
            }
            for (int j = 4; j >= 0; j--) {
                group[j] = ALPHABET[(int) (value % 85)];
                value /= 85;
            }
            sb.append(group, 0, n + 1);
        }
        return sb.toString();
    }
}
