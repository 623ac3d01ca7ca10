/*
 * Hands out random bytes from one SHA1PRNG SecureRandom that is created on first use and then
 * shared by every caller; verifyAlgorithm forces that creation so a missing algorithm reads as
 * false.
 */
package com.renrilin.crypto;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * One shared SHA1PRNG SecureRandom for salts and keys.
 */
public class SecureRandomUtil {

    private static final String ALGORITHM = "SHA1PRNG";

    private static SecureRandom random;

    /** @return true if this runtime provides the SHA1PRNG SecureRandom. */
    public static boolean verifyAlgorithm() {
        try {
            getRandom();
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public static byte[] getBytes(int length) {
        byte[] bytes = new byte[length];
        getRandom().nextBytes(bytes);
        return bytes;
    }

    private static synchronized SecureRandom getRandom() {
        if (random == null) {
            try {
                random = SecureRandom.getInstance(ALGORITHM);
            } catch (NoSuchAlgorithmException e) {
                // Unchecked, so getBytes needs no throws clause; random stays null, so the next
                // call tries to create it again.
                throw new IllegalStateException("No SecureRandom " + ALGORITHM, e);
            }
        }
        return random;
    }
}
