/*
 * Request to change the account password, carrying a hash of the current password and the new
 * password as given.
 */
package com.ixlatra.service.ui.message;

/**
 * Changes the account password.
 */
public class ChangePasswordMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = 1742323920292054894L;

    /**
     * Holds a hash, not the plain password, unlike newPassword beside it.
     */
    private String currentPasswordHash;

    private String newPassword;

    /**
     * There is no toString override, so neither value is added to the base text.
     */
    public ChangePasswordMessage() {
    }

    public ChangePasswordMessage(String currentPasswordHash, String newPassword) {
        this.currentPasswordHash = currentPasswordHash;
        this.newPassword = newPassword;
    }

    public String getCurrentPasswordHash() {
        return currentPasswordHash;
    }

    public String getNewPassword() {
        return newPassword;
    }
}
