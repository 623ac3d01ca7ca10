package com.renrilin.utils;

import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Typed reads of a Properties object. A required value that is missing throws; an optional one gives null or the
 * default. Values are trimmed before they are parsed.
 */
public class PropertiesUtil {

    private static final Logger log = Logger.getLogger(PropertiesUtil.class.getName());

    private final Properties props;

    public PropertiesUtil(Properties props) {
        this.props = props;
    }

    /**
     * Takes every value of the other properties, replacing those of the same name.
     */
    public void setFromAnother(Properties another) {
        this.props.putAll(another);
    }

    /**
     * @return the file the value names, or null when there is no value
     */
    public java.io.File getOptionalFile(String name) {
        final String value = getOptional(name);
        return (value == null || value.trim().length() == 0) ? null : new java.io.File(value.trim());
    }

    /**
     * Adds the properties of a file to props.
     *
     * @throws java.io.IOException when the file cannot be read
     */
    public static void load(String filename, Properties props) throws java.io.IOException {
        load(filename, props, true);
    }

    /**
     * Adds the properties of a file to props.
     *
     * @param required false when a missing file (or no file name) just adds nothing
     * @throws java.io.IOException when the file cannot be read (and is required, if missing)
     */
    public static void load(String filename, Properties props, boolean required) throws java.io.IOException {
        if (filename == null || filename.trim().length() == 0 || !new java.io.File(filename).exists()) {
            if (required) {
                throw new java.io.FileNotFoundException("Properties file not found: " + filename);
            }
            return;
        }
        try (java.io.InputStream in = new java.io.FileInputStream(filename)) {
            props.load(in);
        }
    }

    public String getOptional(String name) {
        return this.props.getProperty(name);
    }

    public String getOptional(String name, String defaultValue) {
        return this.props.getProperty(name, defaultValue);
    }

    public String getRequired(String name) {
        final String value = getOptional(name);
        if (value == null) {
            throw new IllegalArgumentException("Required property " + name + " is missing.");
        }
        return value;
    }

    public int getRequiredInt(String name) {
        return Integer.parseInt(getRequired(name).trim());
    }

    public long getRequiredLong(String name) {
        return Long.parseLong(getRequired(name).trim());
    }

    public float getRequiredFloat(String name) {
        return Float.parseFloat(getRequired(name).trim());
    }

    public boolean getRequiredBoolean(String name) {
        return Boolean.parseBoolean(getRequired(name).trim());
    }

    public Integer getOptionalInt(String name) {
        final String value = getOptional(name);
        return value == null ? null : Integer.valueOf(value.trim());
    }

    public long getOptionalLong(String name, long defaultValue) {
        final String value = getOptional(name);
        return value == null ? defaultValue : Long.parseLong(value.trim());
    }

    public Boolean getOptionalBoolean(String name) {
        final String value = getOptional(name);
        return value == null ? null : Boolean.valueOf(value.trim());
    }

    public boolean getOptionalBoolean(String name, boolean defaultValue) {
        final Boolean value = getOptionalBoolean(name);
        return value == null ? defaultValue : value.booleanValue();
    }

    public void setProperty(String name, String value) {
        this.props.setProperty(name, value);
    }

    public void removeProperty(String name) {
        this.props.remove(name);
    }

    public void dumpProperties() {
        dumpProperties(log, Level.INFO);
    }

    /** Logs each property as name=value, sorted by name. */
    public void dumpProperties(Logger logger, Level lvl) {
        for (var e : new TreeMap<Object, Object>(this.props).entrySet()) {
            logger.log(lvl, e.getKey() + "=" + e.getValue());
        }
    }
}
