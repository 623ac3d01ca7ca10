package com.ixlatra.common.cpc.message;

import com.ixlatra.common.PublicKey;

/**
 * Tells the authority this computer's new security key type: with a private password it carries
 * the public key made from the private key and the data password, otherwise no key.
 */
public class CPCSecurityKeyTypeRequestMessage extends CPCRequestMessage {

    private static final long serialVersionUID = -6054670843306754430L;

    private PublicKey publicKey;

    public CPCSecurityKeyTypeRequestMessage() {
    }

    public CPCSecurityKeyTypeRequestMessage(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }
}
