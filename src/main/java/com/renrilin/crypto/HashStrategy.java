package com.renrilin.crypto;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

/**
 * How a password hash is computed and written out.
 * <pre>
 * C42          - SHA-1 of salt and password, rehashed once per iteration; "b64(hash):b64(salt)".
 * STANDARD_MD5 - LDAP style MD5 of password and salt; "{MD5}b64(hash)" or "{SMD5}b64(hash + salt)".
 * STANDARD_SHA - the same with SHA-1; "{SHA}..." or "{SSHA}...".
 * </pre>
 * A standard hash without its {..} prefix is taken as unsalted.
 */
public enum HashStrategy {

    C42("SHA-1", 20, null, null),
    STANDARD_MD5("MD5", 16, "{MD5}", "{SMD5}"),
    STANDARD_SHA("SHA-1", 20, "{SHA}", "{SSHA}");

    private final String algorithm;

    /** Length of a digest in bytes; a decoded standard hash longer than this carries a salt. */
    final int digestLength;

    private final String prefix;

    private final String saltedPrefix;

    HashStrategy(String algorithm, int digestLength, String prefix, String saltedPrefix) {
        this.algorithm = algorithm;
        this.digestLength = digestLength;
        this.prefix = prefix;
        this.saltedPrefix = saltedPrefix;
    }

    public boolean isValidHash(String hashSalt) {
        if (hashSalt == null) {
            return false;
        }
        try {
            if (this == C42) {
                int colon = hashSalt.indexOf(':');
                return colon > 0 && decode(hashSalt.substring(0, colon)).length == digestLength
                        && decode(hashSalt.substring(colon + 1)).length > 0;
            }
            if (hashSalt.startsWith(saltedPrefix)) {
                return decode(hashSalt.substring(saltedPrefix.length())).length > digestLength;
            }
            String body = hashSalt.startsWith(prefix) ? hashSalt.substring(prefix.length()) : hashSalt;
            return decode(body).length == digestLength;
        } catch (IllegalArgumentException e) {
            return false; // not Base64
        }
    }

    public byte[] hash(byte[] password, byte[] salt, int iterations) throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        if (this == C42) {
            digest.update(salt);
            digest.update(password);
            byte[] hash = digest.digest();
            for (int i = 0; i < iterations; i++) {
                hash = digest.digest(hash);
            }
            return hash;
        }
        digest.update(password);
        digest.update(salt);
        return digest.digest();
    }

    public String finalize(byte[] hash, byte[] salt) {
        Base64.Encoder encoder = Base64.getEncoder();
        if (this == C42) {
            return encoder.encodeToString(hash) + ":" + encoder.encodeToString(salt);
        }
        if (salt.length == 0) {
            return prefix + encoder.encodeToString(hash);
        }
        ByteArrayOutputStream hashSalt = new ByteArrayOutputStream();
        hashSalt.writeBytes(hash);
        hashSalt.writeBytes(salt);
        return saltedPrefix + encoder.encodeToString(hashSalt.toByteArray());
    }

    static byte[] decode(String base64) {
        return Base64.getDecoder().decode(base64);
    }
}
