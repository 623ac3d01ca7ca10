package com.renrilin.messaging.security;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.Session;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Encrypts the bodies of secure messages per session.
 */
public interface ISecurityProvider {

    /**
     * Begins the key exchange on a new session; ready runs once both ends can read secure
     * messages. Call it before the session sends anything else.
     */
    void startSession(Session session, Runnable ready) throws MessageException;

    /**
     * @return the body to send for a message on its session
     */
    byte[] encrypt(IMessage message) throws GeneralSecurityException, IOException;

    /**
     * @return the plain body of a received secure message
     */
    byte[] decrypt(Session session, byte[] data) throws GeneralSecurityException, IOException;
}
