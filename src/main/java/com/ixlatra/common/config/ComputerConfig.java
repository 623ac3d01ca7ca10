package com.ixlatra.common.config;

import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;

import java.io.Serializable;

/**
 * This computer's settings for another computer (or a folder archive): where its archive is kept,
 * the space allotted to it and until when backup to it is paused.
 */
public class ComputerConfig implements IConfigComponent, Serializable {

    private static final long serialVersionUID = 1L;

    @ConfigId("guid")
    public ConfigItem<Long> guid = new ConfigItem<Long>();

    /**
     * Null: the user's setting or the service's default decides.
     */
    @ConfigId("manifestPath")
    @ConfigIgnoreDefaults
    public ConfigItem<String> manifestPath = new ConfigItem<String>();

    /**
     * True while manifestPath was filled in from a default rather than chosen.
     */
    @ConfigId("manifestPathDefault")
    public ConfigItem<Boolean> manifestPathDefault = new ConfigItem<Boolean>(Boolean.FALSE);

    /**
     * Bytes this computer may use at the destination; -1 for no limit.
     */
    @ConfigId("allocatedCapacity")
    public ConfigItem<Long> allocatedCapacity = new ConfigItem<Long>(Long.valueOf(-1L));

    /**
     * When a paused backup to this computer resumes, in milliseconds since 1970; 0 when not paused.
     */
    @ConfigId("resumeTime")
    public ConfigItem<Long> resumeTime = new ConfigItem<Long>(Long.valueOf(0L));

    public ComputerConfig() {
    }

    public ComputerConfig(long guid) {
        this.guid.setValue(Long.valueOf(guid));
    }

    public String toString() {
        return getClass().getSimpleName() + "[ guid = " + guid + ", manifestPath = " + manifestPath + ", manifestPathDefault = "
                + manifestPathDefault + ", allocatedCapacity = " + allocatedCapacity + ", resumeTime = " + resumeTime + "]";
    }
}
