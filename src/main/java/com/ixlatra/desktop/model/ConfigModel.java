package com.ixlatra.desktop.model;

import com.ixlatra.common.config.ServiceConfig;

/**
 * The service's settings as it last sent them (GetConfigResponseMessage); the defaults before.
 */
public class ConfigModel extends Model {

    private volatile ServiceConfig config = new ServiceConfig();

    public ServiceConfig getConfig() {
        return config;
    }

    /**
     * The settings read from the service's XML.
     */
    public void setConfigXml(String xml) {
        ServiceConfig c = new ServiceConfig();
        c.fromXml(xml);
        this.config = c;
    }
}
