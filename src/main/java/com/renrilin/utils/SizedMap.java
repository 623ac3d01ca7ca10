package com.renrilin.utils;

/**
 * A map that holds at most maxSize entries, dropping the least recently used one beyond that.
 */
public class SizedMap<K, V> extends LRUMap<K, V> {

    private static final long serialVersionUID = 1L;

    public SizedMap(int maxSize) {
        super(maxSize);
    }
}
