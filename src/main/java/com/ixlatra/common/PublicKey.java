/*
 * Wraps a private key for storage under a password. create() encrypts the key with Blowfish448
 * keyed by the password and stores Base64 text holding a length prefix, the ciphertext and a
 * salted hash of the password. getPrivateKey() reverses those steps and checks the password
 * against the stored hash before decrypting, and generateKey() runs create() on a new PrivateKey.
 */
package com.ixlatra.common;

import com.renrilin.crypto.Blowfish448;
import com.renrilin.crypto.StringHasher;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.utils.Base64;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Utf8;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

/**
 * Password-protected, Base64-encoded form of a PrivateKey (encryption key).
 */
public class PublicKey extends ByteArray implements Serializable {
    private static final long serialVersionUID = -2723823873703379858L;
    private static final Logger log = Logger.getLogger(PublicKey.class.getName());
    static final Base64 encoder = new Base64();

    public PublicKey(byte[] keyBytes) {
        super(keyBytes);
    }

    public PrivateKey getPrivateKey(String password) {
        return getPrivateKey(password, true);
    }

    /**
     * Returns null for an empty password or one whose hash does not match; any other failure,
     * including a bad length prefix or malformed Base64, is rethrown as DebugRuntimeException.
     * require448 is handed to the PrivateKey constructor.
     */
    public PrivateKey getPrivateKey(String password, boolean require448) {
        if (!LangUtils.hasValue(password)) {
            return null;
        }

        try {
            // Decode from Base64 & remove the trailing hash
            byte[] decodedBytes = encoder.decode(new String(array(), "UTF-8"));
            ByteBuffer buf = ByteBuffer.wrap(decodedBytes);
            int size = buf.getInt();
            // The length prefix must be 1 to 255; every byte after the ciphertext is read as the
            // stored hash text.
            if (size < 1 || size > 255) {
                throw new RuntimeException("Invalid security key, bad size - " + size);
            }

            byte[] encryptedKeyBytes = new byte[size];
            buf.get(encryptedKeyBytes, 0, size);

            byte[] hashBytes = new byte[buf.remaining()];
            buf.get(hashBytes);
            String correctHashSalt = new String(hashBytes, "UTF-8");

            // Verify that the password provided matches the password used to create the key
            byte[] salt = StringHasher.C42.getSalt(correctHashSalt);
            // The stored string carries its own salt, so rehashing the candidate with that salt
            // reproduces it only for the same password.
            String hash = StringHasher.C42.hash(password, salt);
            if (!correctHashSalt.equals(hash)) {
                // password provided does not match password used to create the key
                return null;
            }

            Blowfish448 decrypter = new Blowfish448(password.getBytes("UTF-8"), 448);
            byte[] keyBytes = decrypter.decrypt(encryptedKeyBytes);

            return new PrivateKey(keyBytes, require448);
        } catch (Throwable e) {
            throw new DebugRuntimeException("Unable to decrypt private security key, " + e.getMessage(), e);
        }
    }

    /**
     * Layout before Base64: a 4-byte big-endian length, the ciphertext, then the UTF-8 hash text;
     * getPrivateKey reads the same fields in the same order.
     */
    public static PublicKey create(PrivateKey privateKey, String password) {
        if (privateKey == null) {
            return null;
        }
        byte[] bytes = privateKey.array();
        try {
            // Hash password
            String hash = StringHasher.C42.hash(password);
            byte[] hashBytes = hash.getBytes("UTF-8");

            // Must be 56 bytes - 448 bits.
            if (bytes.length < 56) {
                // Shorter keys are padded with zero bytes at the end up to 56; longer keys are
                // encrypted as they are.
                byte[] newKey = new byte[56]; // init to 0
                System.arraycopy(bytes, 0, newKey, 0, bytes.length);
                log.info("Extend key to 56 bytes (448 bit)");
                bytes = newKey;
            }

            Blowfish448 encrypter = new Blowfish448(password.getBytes("UTF-8"), 448);
            byte[] keyBytes = encrypter.encrypt(bytes);

            ByteBuffer buf = ByteBuffer.allocate(4 + keyBytes.length + hashBytes.length);
            buf.putInt(keyBytes.length);
            buf.put(keyBytes);
            buf.put(hashBytes);
            // The stored bytes are the UTF-8 form of this text, which is why getPrivateKey first
            // decodes array() as a UTF-8 string.
            String b64Encoded = encoder.encodeWithoutNewlines(buf.array());
            keyBytes = Utf8.getBytes(b64Encoded);

            return new PublicKey(keyBytes);
        } catch (Throwable e) {
            throw new DebugRuntimeException("Unable to generate private encryption security key, " + e.getMessage(), e);
        }
    }

    public static PublicKey generateKey(String password) {
        PrivateKey privateKey = new PrivateKey();
        PublicKey key = create(privateKey, password);
        return key;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        if (length() > 0) {
            buffer.append("checksum=").append(getChecksum().asHex());
            // Reports the bit count of the stored Base64 bytes, not of the decrypted key.
            buffer.append(", size=").append(length() * 8);
        } else {
            buffer.append("EMPTY");
        }
        buffer.append(" ]");
        return buffer.toString();
    }
}
