package com.ixlatra.common.cpc.message;

import java.util.Date;

/**
 * Stores this computer's service config (its XML and date) at the authority. The authority answers
 * with a CPCConfigResponseMessage holding the config it keeps.
 */
public class CPCStoreConfigMessage extends CPCRequestMessage {

    private static final long serialVersionUID = -1804488213810133817L;

    private Date configDate;

    private String configXml;

    public CPCStoreConfigMessage() {
    }

    public CPCStoreConfigMessage(Date configDate, String configXml) {
        this.configDate = configDate;
        this.configXml = configXml;
    }

    public Date getConfigDate() {
        return configDate;
    }

    public String getConfigXml() {
        return configXml;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[configDate=" + configDate + ", length=" + (configXml != null ? configXml.length() : 0) + "]";
    }
}
