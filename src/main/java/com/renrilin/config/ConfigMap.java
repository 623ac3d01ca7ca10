package com.renrilin.config;

import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * A setting holding values by key, empty by default.
 */
public class ConfigMap<K, V> extends ConfigItem<LinkedHashMap<K, V>> {

    private static final long serialVersionUID = 1L;

    public ConfigMap() {
        super(new LinkedHashMap<K, V>());
    }

    /**
     * @return the values, in the order they were put in
     */
    public Collection<V> values() {
        final LinkedHashMap<K, V> map = getValue();
        return map != null ? map.values() : new LinkedHashMap<K, V>().values();
    }
}
