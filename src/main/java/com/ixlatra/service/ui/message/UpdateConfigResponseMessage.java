package com.ixlatra.service.ui.message;

/**
 * The answer to an UpdateConfigRequestMessage: the settings as they now stand.
 */
public class UpdateConfigResponseMessage extends ServiceResponseMessage {

    private static final long serialVersionUID = -9164250735525862400L;

    private String configXml;

    public String getConfigXml() {
        return configXml;
    }

    public void setConfigXml(String configXml) {
        this.configXml = configXml;
    }
}
