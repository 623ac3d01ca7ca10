package com.renrilin.messaging;

import java.io.IOException;

/**
 * A message that travels over a session. Its body on the wire is toBytes(); the receiver makes a
 * new instance and calls fromBytes with that body.
 */
public interface IMessage {

    void setSession(Session session);

    /**
     * @return the session the message was sent or received on
     */
    Session getSession();

    /**
     * The id of the message class; the wire carries it cut to 16 bits, so these must stay distinct
     * in their low 16 bits.
     */
    long getRemoteId();

    byte[] toBytes() throws IOException;

    void fromBytes(byte[] bytes) throws IOException;
}
