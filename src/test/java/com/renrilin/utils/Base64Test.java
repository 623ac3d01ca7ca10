/*
 * Checks that Base64 encodes into 76-character lines, each ending in the system line separator,
 * and that encodeWithoutNewlines joins the same lines. It also checks decoding back to the bytes,
 * that line breaks in the input are ignored, and that padding in the middle is refused.
 */
package com.renrilin.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class Base64Test {

    @Test
    void encodesInLinesAndDecodesBack() {
        Base64 base64 = new Base64();
        byte[] data = new byte[60]; // 57 bytes fill one 76-char line
        for (int i = 0; i < data.length; i++) {
            // The byte values wrap around past 127; they only need to be varied.
            data[i] = (byte) (i * 7);
        }
        String nl = System.lineSeparator();
        String encoded = base64.encode(data);
        String[] lines = encoded.split(nl);
        // 60 bytes are 57 + 3, so the second line holds 4 characters.
        assertEquals(2, lines.length);
        assertEquals(76, lines[0].length());
        // The last line also ends with the separator.
        assertEquals(lines[0] + nl + lines[1] + nl, encoded);
        assertEquals("", base64.encode(new byte[0]));
        assertEquals(lines[0] + lines[1], base64.encodeWithoutNewlines(data));

        assertArrayEquals(data, base64.decode(encoded));
        // Both CRLF and LF inside the text are skipped when decoding.
        assertArrayEquals("ab".getBytes(), base64.decode("YW\r\nI=\n"));
        assertThrows(RuntimeException.class, () -> base64.decode("YWI=YW=="));
    }
}
