package com.ixlatra.service.ui.message;

/**
 * Hands the data password (or the custom key) that opens the backup key.
 */
public class UseDataPasswordRequestMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = -5761061781545298295L;

    private String dataPassword;

    public UseDataPasswordRequestMessage() {
    }

    public UseDataPasswordRequestMessage(String dataPassword) {
        this.dataPassword = dataPassword;
    }

    public String getDataPassword() {
        return dataPassword;
    }
}
