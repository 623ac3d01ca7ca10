/*
 * Request carrying the current and new data passwords as plain strings; unlike most requests here
 * it extends SimpleRequestMessage and is tagged with MessageId.CHANGE_DATA_PASSWORD.
 */
package com.ixlatra.service.ui.message;

/**
 * Changes the data password that protects the backup key.
 */
public class ChangeDataPasswordRequestMessage extends SimpleRequestMessage {

    private static final long serialVersionUID = -487160187959972019L;

    private String currentPassword;

    private String newPassword;

    public ChangeDataPasswordRequestMessage() {
        super(MessageId.CHANGE_DATA_PASSWORD);
    }

    public ChangeDataPasswordRequestMessage(String currentPassword, String newPassword) {
        // Chains to the no-argument constructor so the message id is set on both construction
        // paths.
        this();
        this.currentPassword = currentPassword;
        this.newPassword = newPassword;
    }

    public String getCurrentPassword() {
        return currentPassword;
    }

    public String getNewPassword() {
        return newPassword;
    }
}
