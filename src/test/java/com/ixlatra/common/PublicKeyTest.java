/*
 * Checks that PublicKey wraps a PrivateKey under a password and gives it back for that password
 * only, and that PrivateKey's text form round-trips while short keys are rejected by the strict
 * checks.
 */
package com.ixlatra.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PublicKeyTest {

    @Test
    void givesPrivateKeyBackForRightPasswordOnly() {
        PrivateKey privateKey = new PrivateKey();
        PublicKey publicKey = PublicKey.create(privateKey, "secret pw");

        // The private key's text form must not appear in the public key's bytes.
        assertFalse(new String(publicKey.array()).contains(privateKey.encode()));
        assertEquals(privateKey, publicKey.getPrivateKey("secret pw"));
        // A PublicKey rebuilt from a copy of its bytes still opens, so those bytes hold everything
        // needed.
        assertEquals(privateKey, new PublicKey(publicKey.array().clone()).getPrivateKey("secret pw"));
        assertNull(publicKey.getPrivateKey("secret pX"));
        assertNull(publicKey.getPrivateKey(""));
        // A null private key gives no public key.
        assertNull(PublicKey.create(null, "pw"));

        // a key shorter than 448 bits comes back zero-padded to 56 bytes
        PrivateKey shortKey = new PrivateKey(new byte[] {1, 2, 3}, false);
        assertEquals(new PrivateKey(Arrays.copyOf(shortKey.array(), 56), true),
                PublicKey.create(shortKey, "pw").getPrivateKey("pw"));
    }

    @Test
    void privateKeyTextFormRoundTrips() {
        PrivateKey key = new PrivateKey();
        assertNotEquals(key, new PrivateKey());
        String text = key.encode();
        assertTrue(PrivateKey.isValid(text));
        // A trailing newline after the text form is accepted.
        assertEquals(key, new PrivateKey(text + "\n"));

        String shortText = new PrivateKey(new byte[] {1, 2, 3}, false).encode();
        assertFalse(PrivateKey.isValid(shortText));
        assertFalse(PrivateKey.isValid("not a key"));
        // The strict constructor rejects the short key; with false it is accepted at its real
        // length of 3 bytes.
        assertThrows(RuntimeException.class, () -> new PrivateKey(shortText));
        assertEquals(3, new PrivateKey(shortText, false).length());
    }
}
