package com.renrilin.config;

/**
 * Options for writing and reading settings as XML.
 */
public class ConfigProperties {

    private boolean overwrittenMode;

    private boolean clientOnlyKept;

    /**
     * In overwritten mode the XML stands for all the settings: writing puts in the settings that
     * hold their defaults too, and reading sets every setting, those the XML leaves out back to
     * their defaults (and a list it leaves out to empty).
     */
    public ConfigProperties setOverwrittenMode(boolean overwrittenMode) {
        this.overwrittenMode = overwrittenMode;
        return this;
    }

    public boolean isOverwrittenMode() {
        return this.overwrittenMode;
    }

    /**
     * When kept, reading leaves the settings marked ConfigClientOnly as they are.
     */
    public ConfigProperties setClientOnlyKept(boolean clientOnlyKept) {
        this.clientOnlyKept = clientOnlyKept;
        return this;
    }

    public boolean isClientOnlyKept() {
        return this.clientOnlyKept;
    }
}
