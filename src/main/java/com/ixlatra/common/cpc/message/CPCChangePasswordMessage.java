package com.ixlatra.common.cpc.message;

import com.ixlatra.common.PublicKey;

/**
 * Changes the account password at the authority: the current and the new password hash, and the
 * public key made from this computer's private key and the new password.
 */
public class CPCChangePasswordMessage extends CPCRequestMessage {

    private static final long serialVersionUID = -4032914939653582540L;

    private String currentPasswordHash;
    private String newPasswordHash;
    private PublicKey publicKey;

    public CPCChangePasswordMessage() {
    }

    public CPCChangePasswordMessage(String currentPasswordHash, String newPasswordHash, PublicKey publicKey) {
        this.currentPasswordHash = currentPasswordHash;
        this.newPasswordHash = newPasswordHash;
        this.publicKey = publicKey;
    }

    public String getCurrentPasswordHash() {
        return currentPasswordHash;
    }

    public String getNewPasswordHash() {
        return newPasswordHash;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }
}
