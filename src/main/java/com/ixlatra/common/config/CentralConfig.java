package com.ixlatra.common.config;

import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;

/**
 * Settings learned from the authority.
 */
public class CentralConfig implements IConfigComponent {

    /**
     * The authority's web site host, as its login response names it.
     */
    @ConfigId("websiteHost")
    @ConfigIgnoreDefaults
    public ConfigItem<String> websiteHost = new ConfigItem<String>();

    public String toString() {
        return this.getClass().getSimpleName() + "[ websiteHost = " + websiteHost + "]";
    }
}
