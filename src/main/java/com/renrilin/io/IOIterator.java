package com.renrilin.io;

import java.io.IOException;

/**
 * An iterator over file contents; each step may fail with an IOException.
 */
public interface IOIterator<T> {

    boolean hasNext() throws IOException;

    T next() throws IOException;

    void remove() throws IOException;
}
