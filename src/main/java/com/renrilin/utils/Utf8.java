/*
 * Converts between strings and UTF-8 bytes, so the result does not depend on the platform's
 * default charset.
 */
package com.renrilin.utils;

import java.nio.charset.StandardCharsets;

public class Utf8 {

    public static byte[] getBytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    public static String newString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
