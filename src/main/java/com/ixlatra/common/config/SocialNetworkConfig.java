package com.ixlatra.common.config;

import com.ixlatra.common.Computer;
import com.ixlatra.common.User;
import com.renrilin.config.ConfigMap;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigDev;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.xml.annotation.XmlTransformer;

/**
 * This computer's settings about the other users and computers of its social network.
 */
public class SocialNetworkConfig implements IConfigComponent {

    /**
     * Development only: users added to the social network when it is reset.
     */
    @ConfigId("users")
    @ConfigIgnoreDefaults
    @ConfigDev
    @XmlTransformer(UsersXmlTransformer.class)
    public ConfigMap<Integer, User> users = new ConfigMap<Integer, User>();

    /**
     * Development only: computers added to the social network when it is reset.
     */
    @ConfigId("computers")
    @ConfigIgnoreDefaults
    @ConfigDev
    @XmlTransformer(ComputersXmlTransformer.class)
    public ConfigMap<Long, Computer> computers = new ConfigMap<Long, Computer>();

    @ConfigId("userConfigs")
    public ComputerConfigSet<UserConfig> userConfigs = new ComputerConfigSet<UserConfig>(id -> new UserConfig((int) id),
            c -> c.userId.getValue() != null ? c.userId.getValue().longValue() : 0L);

    @ConfigId("computerConfigs")
    public ComputerConfigSet<ComputerConfig> computerConfigs = new ComputerConfigSet<ComputerConfig>(ComputerConfig::new,
            c -> c.guid.getValue() != null ? c.guid.getValue().longValue() : 0L);

    public String toString() {
        return getClass().getSimpleName() + "[ users = " + users + ", computers = " + computers + ", userConfigs = " + userConfigs
                + ", computerConfigs = " + computerConfigs + "]";
    }
}
