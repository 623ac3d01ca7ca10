/*
 * Request from a UI client carrying the user's account details, a licence key and a transfer flag;
 * the values are set only through the three-argument constructor and read back through the
 * getters.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.User;

/**
 * Changes the account: the user's details and a licence key to apply.
 */
public class AccountMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = 442561294122126098L;

    private User user;

    private String licenseKey;

    private boolean transferAllowed;

    public AccountMessage() {
    }

    /**
     * Stores the three values as given, with no checks; the no-argument constructor leaves them
     * null and false.
     */
    public AccountMessage(User user, String licenseKey, boolean transferAllowed) {
        this.user = user;
        this.licenseKey = licenseKey;
        this.transferAllowed = transferAllowed;
    }

    public User getUser() {
        return user;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public boolean isTransferAllowed() {
        return transferAllowed;
    }

    @Override
    public String toString() {
        // Appends the three fields to the base class's text.
        return super.toString() + "[user=" + user + ", licenseKey=" + licenseKey + ", transferAllowed=" + transferAllowed + "]";
    }
}
