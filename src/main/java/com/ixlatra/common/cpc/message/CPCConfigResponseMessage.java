package com.ixlatra.common.cpc.message;

/**
 * The authority's answer to a CPCStoreConfigMessage or CPCGetConfigMessage: the service config XML
 * it keeps for the computer.
 */
public class CPCConfigResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = -1844556158631085200L;

    private String configXml;

    public CPCConfigResponseMessage() {
    }

    public CPCConfigResponseMessage(String configXml) {
        this.configXml = configXml;
    }

    public String getConfigXml() {
        return configXml;
    }
}
