package com.renrilin.messaging.security;

import com.renrilin.messaging.message.Message;

/**
 * Carries one end's Diffie-Hellman public key (X.509 encoded) at the start of a session.
 */
public class DHKeyMessage extends Message implements ISecureMessage {

    private static final long serialVersionUID = 2219474105933605851L;

    private byte[] publicKey;

    public DHKeyMessage() {
    }

    DHKeyMessage(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    byte[] getPublicKey() {
        return publicKey;
    }
}
