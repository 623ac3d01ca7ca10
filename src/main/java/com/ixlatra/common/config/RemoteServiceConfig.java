package com.ixlatra.common.config;

import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.xml.annotation.XmlTransformer;

/**
 * The part of this computer's settings another computer of the social network is told: its name,
 * where it listens and when it backs up.
 */
public class RemoteServiceConfig implements IConfigComponent {

    @ConfigId("machineName")
    public ConfigItem<String> machineName = new ConfigItem<String>();

    /**
     * "host:port"
     */
    @ConfigId("location")
    public ConfigItem<String> location = new ConfigItem<String>();

    @ConfigId("backupRunWindow")
    @XmlTransformer(RunWindowXmlTransformer.class)
    public ConfigItem<RunWindow> backupRunWindow = new ConfigItem<RunWindow>(new RunWindow());

    public String toString() {
        return getClass().getSimpleName() + "[ machineName = " + machineName + ", location = " + location + ", backupRunWindow = "
                + backupRunWindow + "]";
    }
}
