package com.renrilin.utils;

import java.util.Properties;
import java.util.TreeSet;

/**
 * Application helpers.
 */
public class AppUtil {

    private static final char SEPARATOR = ';';

    /**
     * @return "key=value" pairs in key order, separated by ';'
     */
    public static String toString(Properties properties) {
        final StringBuilder sb = new StringBuilder();
        for (String key : new TreeSet<String>(properties.stringPropertyNames())) {
            if (sb.length() > 0) {
                sb.append(SEPARATOR);
            }
            sb.append(key).append('=').append(properties.getProperty(key));
        }
        return sb.toString();
    }

    /**
     * Reads what toString writes; a pair without '=' is skipped.
     */
    public static Properties fromString(String value) {
        final Properties properties = new Properties();
        for (String pair : LangUtils.split(value, SEPARATOR)) {
            final int eq = pair.indexOf('=');
            if (eq > 0) {
                properties.setProperty(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return properties;
    }
}
