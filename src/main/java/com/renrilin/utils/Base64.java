package com.renrilin.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Class which contains utility methods for performing base64 encoding.
 */
public class Base64 implements Pool.Poolable {
    
    /**
     * Anything outside letters, digits, '+', '=' and '/' is dropped, including the line breaks
     * encode() produces. Length and padding are not corrected.
     */
    private static final Pattern SCRUB_INVALID_BASE_64_CHARACTERS = Pattern.compile("[^a-zA-Z0-9\\+\\=/]");
    private static final Pattern VALID_BASE64 = Pattern.compile("[a-zA-Z0-9+=/]+");
    private static final Pattern NEWLINE_PATTERN = Pattern.compile("[\n\r]+");
    
    /**
     * Each instance owns its own encoder and decoder, so encode and decode synchronize on the
     * instance. Pooled copies from getCopy() do not share them.
     */
    private final java.util.Base64.Encoder encoder = java.util.Base64.getMimeEncoder(76, System.lineSeparator().getBytes());
    private final java.util.Base64.Decoder decoder = java.util.Base64.getMimeDecoder();
    
    
    /**
     * Returns the base64 encoded version of the supplied byte array.
     *
     * @param bytes The data to encode in base 64.
     * @return The base64 encoded version of the data as a String.
     */
    public synchronized String encode(byte[] bytes) {
        // The output is split into 76-char lines and the last line ends with a separator too,
        // so even a short input comes back with a trailing newline.
        String lines = encoder.encodeToString(bytes);
        return lines.isEmpty() ? lines : lines + System.lineSeparator();
    }

    /**
     * Returns the base64 encoded version of the supplied byte array.  This version contains no newlines in the
     * returned String, so it will be suitable for transmission on the wire, for example.
     *
     * @param bytes The data to encode in base 64.
     * @return The base64 encoded version of the data as a String, without any newlines.
     */
    public String encodeWithoutNewlines(byte[] bytes) {
        String result = encode(bytes);
        if (result != null) {
            // Runs of both \r and \n are removed, so the result is the same whatever line
            // separator the encoder used.
            result = NEWLINE_PATTERN.matcher(result).replaceAll("");
        }
        return result;
    }
    
    
    /**
     * Returns the bytes represented by the supplied base64 String.
     *
     * @param encoded The base64 encoded representation of some data.
     * @return The byte array which was represented by the supplied String.
     */
    public synchronized byte[] decode(String encoded) {
        try {
            return decoder.decode(encoded);
        } catch (IllegalArgumentException ioe) {
            // Malformed input surfaces as an unchecked exception, so callers need not declare
            // IOException.
            throw new RuntimeException("Exception base64 decoding!", ioe);
        }
    }

    /**
     * Return a new instance of this object for use in a {@link Pool}.
     *
     * @return A new Base64 instance.
     */
    public Object getCopy() {
        return new Base64();
    }

    /**
     * Scrubs the supplied String of characters which are not valid base64 characters.  This will not attempt to fix a
     * supplied value that is not divisible by four.  It will simply return a String with all the invalid characters
     * removed.
     * @param src The source String that may or may not contain invalid base64 characters.
     * @return The supplied String with the invalid characters removed.  This will return null if passed null.
     */
    public static String scrubString(String src) {
        if (src == null) {
            return null;
        }

        String result = SCRUB_INVALID_BASE_64_CHARACTERS.matcher(src).replaceAll("");
        return result;
    }

    /**
     * Validates whether the supplied String is a representation of valid base64 data or not.
     *
     * @param value The value to validate.
     * @return true if the value represents valid base64 data, false if not.
     */
    public static boolean isValid(String value) {
        if (!LangUtils.hasValue(value)) {
            return false;
        }
        // matches() requires every character to be in the alphabet. A string of valid characters
        // with the wrong length or a misplaced '=' still passes.
        boolean matches = VALID_BASE64.matcher(value).matches();
        return matches;
    }
    
    
    /**
     * Base64 testing method to demonstrate encoding.
     *
     * @param args Ignored.
     * @throws java.io.IOException Shouldn't since were working with ByteArrays.
     */
    public static void main(String[] args) throws IOException {
        long guid = UniqueId.generateId();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeLong(guid);
        dos.flush();
        
        String result = new Base64().encode(bos.toByteArray());
        
        System.out.println(result);
    }
}
