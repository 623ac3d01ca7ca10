package com.renrilin.crypto;

import java.io.Serializable;
import java.util.Arrays;

/**
 * How salts are made and where a hash string keeps its salt: the C42 form keeps it after the ':',
 * the standard (LDAP) form appends it to the digest.
 */
public class SaltStrategy implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    private final int saltLength;

    private final boolean separate;

    private HashStrategy hashStrategy;

    private SaltStrategy(int saltLength, boolean separate) {
        this.saltLength = saltLength;
        this.separate = separate;
    }

    public static SaltStrategy buildC42() {
        return new SaltStrategy(8, true);
    }

    public static SaltStrategy buildStandard() {
        return new SaltStrategy(8, false);
    }

    /** Tells the standard form how long the digest ahead of the salt is. */
    public void setHashStrategy(HashStrategy hashStrategy) {
        this.hashStrategy = hashStrategy;
    }

    public byte[] generateSalt() {
        return SecureRandomUtil.getBytes(saltLength);
    }

    /**
     * @return the salt kept in the given hash string; empty when it has none.
     * @throws IllegalArgumentException if the part holding the salt is not Base64.
     */
    public byte[] extractSalt(String hashSalt) {
        if (separate) {
            int colon = hashSalt.indexOf(':');
            return colon < 0 ? EMPTY_BYTE_ARRAY : HashStrategy.decode(hashSalt.substring(colon + 1));
        }
        byte[] hashAndSalt = HashStrategy.decode(hashSalt.substring(hashSalt.indexOf('}') + 1));
        int digestLength = hashStrategy.digestLength;
        return hashAndSalt.length <= digestLength ? EMPTY_BYTE_ARRAY
                : Arrays.copyOfRange(hashAndSalt, digestLength, hashAndSalt.length);
    }
}
