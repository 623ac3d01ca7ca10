package com.ixlatra.common.cpc.message;

import java.util.Properties;

/**
 * Sent to the authority on joining it: this computer's version, with its minimum version and its
 * os, java and timezone as properties. The authority answers with a CPCVersionResponseMessage2.
 */
public class CPCVersionMessage2 extends CPCRequestMessage {

    private static final long serialVersionUID = -3847798487328206434L;

    private long version;

    private Properties properties = new Properties();

    public CPCVersionMessage2() {
    }

    public CPCVersionMessage2(long version) {
        this.version = version;
    }

    public long getVersion() {
        return version;
    }

    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    public Properties getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[version=" + version + ", properties=" + properties + "]";
    }
}
