package com.ixlatra.common.cpc.message;

import com.ixlatra.common.User;

/**
 * Saves the user's account details at the authority, with a licence key to activate and whether
 * the licence may move from another computer.
 */
public class CPCAccountMessage extends CPCRequestMessage {

    private static final long serialVersionUID = -4659722396100065082L;

    private User user;
    private String licenseKey;
    private boolean transferAllowed;

    public CPCAccountMessage() {
    }

    public CPCAccountMessage(User user, String licenseKey, boolean transferAllowed) {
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

    /**
     * The licence key is not printed.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "[requestId=" + getRequestId() + ", user=" + user + ", transferAllowed=" + transferAllowed + "]";
    }
}
