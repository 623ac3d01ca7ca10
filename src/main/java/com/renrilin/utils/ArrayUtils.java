package com.renrilin.utils;

import java.util.Arrays;

/**
 * Small helpers for arrays.
 */
public class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * @return the elements as "[a, b]", "[]" for an empty array and "null" for none
     */
    public static String toString(Object[] array) {
        return Arrays.toString(array);
    }
}
