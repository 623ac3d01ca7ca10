package com.renrilin.utils;

import java.util.Collection;
import java.util.Map;

/**
 * Small null-safe helpers for strings, objects and collections.
 */
public class LangUtils {

    /** @return true when the string holds more than white space */
    public static boolean hasValue(String value) {
        return value != null && value.trim().length() > 0;
    }

    public static boolean hasElements(Collection<?> values) {
        return values != null && !values.isEmpty();
    }

    public static boolean hasElements(Map<?, ?> values) {
        return values != null && !values.isEmpty();
    }

    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** @return the class name without its package */
    public static String getClassShortName(Class<?> clazz) {
        final String name = clazz.getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /** @return the values, comma separated, in square brackets */
    public static String toString(Collection<?> values) {
        return values == null ? "null" : values.toString();
    }

    /** @return the parts between the separators, trimmed; empty parts are kept */
    public static String[] split(String value, char separator) {
        if (value == null) {
            return new String[0];
        }
        final String[] parts = value.split(java.util.regex.Pattern.quote(String.valueOf(separator)), -1);
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }
}
