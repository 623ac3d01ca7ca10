/*
 * Runs several main methods with System.out captured and checks the text they print.
 */
package com.renrilin.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class UtilityMainsTest {

    /**
     * run swaps in a buffer for System.out and restores the original in finally, even when main
     * throws.
     */
    static String run(ThrowingMain main) throws Exception {
        final PrintStream out = System.out;
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }

    interface ThrowingMain {
        void run() throws Exception;
    }

    @Test
    void formatterMainPrintsItsMidTrims() throws Exception {
        // The limit -1 keeps a trailing empty element when the output ends in a line break, and
        // that element counts toward the 25.
        final String[] lines = run(() -> Formatter.main(new String[0])).split("\\R", -1);
        assertEquals(25, lines.length);
        assertEquals("abc-def-hij-..z123", lines[0]);
        assertEquals("abc-def-hij-klm", lines[1]);
        assertEquals("1234..", lines[23]);
    }

    @Test
    void systemPropertiesMainNamesThisOs() throws Exception {
        // The expected prefix makes the test pass only when run on Linux.
        assertTrue(run(() -> SystemProperties.main(new String[0])).startsWith("os: Linux"));
        assertEquals(Os.Macintosh, SystemProperties.getOs("Mac OS X"));
        assertEquals(Os.Other, SystemProperties.getOs(null));
    }

    @Test
    void stringHasherAndBase64MainsPrintTheirChecks() throws Exception {
        final String hashes = run(() -> com.renrilin.crypto.StringHasher.main(new String[0]));
        // Splitting with -1 and taking one away counts the occurrences, here 10 "matches.".
        assertEquals(10, hashes.split("matches\\.", -1).length - 1, hashes);
        assertTrue(hashes.contains("!!! Oops. asdfdf is not a hash for yomomma"), hashes);
        assertEquals(1, hashes.split("Oops", -1).length - 1, hashes);
        assertTrue(hashes.contains("C42 password generation and compare works."), hashes);
        // Base64.main prints an encoding that decodes back to 8 bytes.
        assertEquals(8, new Base64().decode(run(() -> Base64.main(new String[0]))).length);
    }
}
