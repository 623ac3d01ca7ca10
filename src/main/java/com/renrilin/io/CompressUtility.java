/*
 * Turns an object into Java-serialized bytes compressed with a Deflater, and reverses that; only
 * bytes in that format read back.
 */
package com.renrilin.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Java serialization, deflated.
 */
public class CompressUtility {

    public static byte[] compressObject(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the object stream also finishes the deflater before toByteArray runs; reading
        // the buffer inside the try would miss the last compressed block.
        try (ObjectOutputStream out = new ObjectOutputStream(new DeflaterOutputStream(bytes))) {
            out.writeObject(object);
        }
        return bytes.toByteArray();
    }

    /**
     * @throws IOException if the bytes are not a compressed object.
     */
    public static Object uncompressObject(byte[] bytes) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new InflaterInputStream(new ByteArrayInputStream(bytes)))) {
            return in.readObject();
        } catch (ClassNotFoundException e) {
            // Wrapped so callers deal with IOException alone.
            throw new CompressionIOException("Unknown class in compressed object, " + e, e);
        }
    }
}
