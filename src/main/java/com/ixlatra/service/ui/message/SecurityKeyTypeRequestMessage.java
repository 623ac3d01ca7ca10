/*
 * Asks to switch the backup key to a new SecurityKeyType. Along with the type it carries a data
 * password and a custom PrivateKey, and the type decides which of these matters; both are stored
 * as given and may be null.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.PrivateKey;
import com.renrilin.backup.SecurityKeyType;

/**
 * Changes how the backup key is kept: the type, with the data password or the custom key it needs.
 */
public class SecurityKeyTypeRequestMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = 6524305046327920281L;

    private SecurityKeyType type;

    private String dataPassword;

    private PrivateKey privateKey;

    public SecurityKeyTypeRequestMessage() {
    }

    public SecurityKeyTypeRequestMessage(SecurityKeyType type, String dataPassword, PrivateKey privateKey) {
        this.type = type;
        this.dataPassword = dataPassword;
        this.privateKey = privateKey;
    }

    public SecurityKeyType getType() {
        return type;
    }

    public String getDataPassword() {
        return dataPassword;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * Prints only the type, so the data password and the private key stay out of the log text.
     */
    @Override
    public String toString() {
        return super.toString() + "[type=" + type + "]";
    }
}
