package com.renrilin.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Copies through Java serialization.
 */
public class Serializer {

    /**
     * @return a deep copy of the serializable object, made by writing and reading it back
     * @throws IOException if the object (or something it holds) is not serializable
     */
    public static Object copy(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return in.readObject();
        } catch (ClassNotFoundException e) {
            throw new InvalidObjectException("Unknown class in copy: " + e.getMessage());
        }
    }
}
