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
     * @param args program arguments "key=value" (split at the first '='); an argument without '='
     *            is a flag: "key" gives key=true
     */
    public static Properties getCommandLineProperties(String[] args) {
        final Properties properties = new Properties();
        if (args != null) {
            for (String arg : args) {
                final int eq = arg.indexOf('=');
                if (eq > 0) {
                    properties.setProperty(arg.substring(0, eq).trim(), arg.substring(eq + 1).trim());
                } else if (arg.trim().length() > 0) {
                    properties.setProperty(arg.trim(), "true");
                }
            }
        }
        return properties;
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
