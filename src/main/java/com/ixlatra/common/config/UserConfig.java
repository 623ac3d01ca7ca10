package com.ixlatra.common.config;

import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;

import java.io.Serializable;

/**
 * This computer's settings for another user: where the archives of that user's computers that
 * back up here are kept.
 */
public class UserConfig implements IConfigComponent, Serializable {

    private static final long serialVersionUID = 1L;

    @ConfigId("userId")
    public ConfigItem<Integer> userId = new ConfigItem<Integer>();

    /**
     * Null: the computer's own setting or the service's default decides.
     */
    @ConfigId("manifestPath")
    @ConfigIgnoreDefaults
    public ConfigItem<String> manifestPath = new ConfigItem<String>();

    /**
     * True while manifestPath was filled in from a default rather than chosen.
     */
    @ConfigId("manifestPathDefault")
    public ConfigItem<Boolean> manifestPathDefault = new ConfigItem<Boolean>(Boolean.FALSE);

    public UserConfig() {
    }

    public UserConfig(int userId) {
        this.userId.setValue(Integer.valueOf(userId));
    }

    public String toString() {
        return getClass().getSimpleName() + "[ userId = " + userId + ", manifestPath = " + manifestPath
                + ", manifestPathDefault = " + manifestPathDefault + "]";
    }
}
