package com.renrilin.utils;

/**
 * Arithmetic helpers.
 */
public class MathUtils {

    /** @return part / whole, 0 when whole is 0 */
    public static double getRatio(double part, double whole) {
        return whole == 0 ? 0 : part / whole;
    }
}
