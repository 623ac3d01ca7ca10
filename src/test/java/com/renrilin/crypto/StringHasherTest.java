/*
 * Checks that StringHasher.checkPassword accepts a password only against a stored value that
 * hashes it, and falls back to a plain string compare when the stored value is not a recognised
 * hash. It also checks that new hashes get a fresh random salt, and that their prefix leads
 * getInstanceFromHash back to the hasher that made them.
 */
package com.renrilin.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StringHasherTest {

    @Test
    void checkPasswordMatchesKnownHashesOnly() {
        // vectors from StringHasher.main
        assertTrue(StringHasher.checkPassword("admin", "/FkB31Sclr+awjyHLJzNv2kLThw=:eZ5iJTDcc10="));
        // The same stored value rejects a different password, so a match on the first vector is
        // not a match for any input.
        assertFalse(StringHasher.checkPassword("admin2", "/FkB31Sclr+awjyHLJzNv2kLThw=:eZ5iJTDcc10="));
        assertTrue(StringHasher.checkPassword("yomomma", "V62qGKVN0dIruJ1aVOUPMn=="));
        assertTrue(StringHasher.checkPassword("yomomma", "{SMD5}PMwKHExqc6ahkkIY/nlaPPgRJrTb7xhg"));
        assertTrue(StringHasher.checkPassword("yomomma", "{SSHA}A2KauZuQtGO0fTlhKBzMtcmOSxXtdwV6"));
        assertTrue(StringHasher.checkPassword("yomomma", "ERc9h9eJhdRFrWFrAovBLf9wQ6r="));
        assertFalse(StringHasher.checkPassword("yomommb", "{SHA}ERc9h9eJhdRFrWFrAovBLf9wQ6r="));
        // not a hash: plain compare
        assertTrue(StringHasher.checkPassword("admin", "admin"));
        assertFalse(StringHasher.checkPassword("yomomma", "asdfdf"));
        // An empty password against an empty stored value is refused, even though a plain compare
        // would find the two equal.
        assertFalse(StringHasher.checkPassword("", ""));
    }

    @Test
    void generatedHashesAreSaltedAndRecognised() {
        String c42 = StringHasher.C42.hash("yomomma");
        // The C42 form is a 28-character Base64 block ending in one '=', then a colon, then a
        // 12-character Base64 block ending in '='.
        assertTrue(c42.matches("[A-Za-z0-9+/]{27}=:[A-Za-z0-9+/]{11}="), c42);
        assertTrue(StringHasher.checkPassword("yomomma", c42));
        assertFalse(StringHasher.checkPassword("yomommb", c42));
        // Two hashes of the same password differ, which shows that each call draws a new salt.
        assertFalse(c42.equals(StringHasher.C42.hash("yomomma")));

        String md5 = StringHasher.STANDARD_MD5.hash("yomomma");
        assertTrue(md5.startsWith("{SMD5}"), md5);
        assertSame(StringHasher.STANDARD_MD5, StringHasher.getInstanceFromHash(md5));
        assertSame(StringHasher.STANDARD_SHA, StringHasher.getInstanceFromHash(StringHasher.STANDARD_SHA.hash("x")));
        assertTrue(StringHasher.checkPassword("yomomma", md5));
        // Empty input yields null rather than a hash.
        assertNull(StringHasher.C42.hash(""));
        // The mask does not follow the input's length here: six characters give four stars.
        assertEquals("****", StringHasher.logPassword("secret"));
    }
}
