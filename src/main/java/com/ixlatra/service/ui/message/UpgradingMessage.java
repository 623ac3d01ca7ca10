package com.ixlatra.service.ui.message;

/**
 * The service is upgrading to the version given.
 */
public class UpgradingMessage extends ValueMessage<String> implements ITrayMessage {

    private static final long serialVersionUID = -4373792768452773057L;

    public UpgradingMessage() {
    }

    public UpgradingMessage(String version) {
        super(version);
    }
}
