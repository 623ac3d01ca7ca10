package com.renrilin.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class UtilityMainsTest {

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
        final String[] lines = run(() -> Formatter.main(new String[0])).split("\\R", -1);
        assertEquals(25, lines.length);
        assertEquals("abc-def-hij-..z123", lines[0]);
        assertEquals("abc-def-hij-klm", lines[1]);
        assertEquals("1234..", lines[23]);
    }

    @Test
    void systemPropertiesMainNamesThisOs() throws Exception {
        assertTrue(run(() -> SystemProperties.main(new String[0])).startsWith("os: Linux"));
        assertEquals(Os.Macintosh, SystemProperties.getOs("Mac OS X"));
        assertEquals(Os.Other, SystemProperties.getOs(null));
    }
}
