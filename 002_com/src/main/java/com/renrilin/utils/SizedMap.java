package com.renrilin.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most maxSize entries, dropping the least recently used one beyond that.
 */
public class SizedMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private final int maxSize;

    public SizedMap(int maxSize) {
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxSize;
    }
}
