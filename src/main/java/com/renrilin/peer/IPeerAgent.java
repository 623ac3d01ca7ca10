package com.renrilin.peer;

import com.renrilin.messaging.Session;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;

/**
 * A part of a peer that works on every session: it registers its message receivers when a session
 * is created and lets go of it when the session ends.
 */
public interface IPeerAgent {

    void startUp(Session session) throws AgentStartUpException;

    void tearDown(Session session) throws AgentTearDownException;
}
