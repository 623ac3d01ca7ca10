package com.renrilin.messaging;

/**
 * Hears of a session's life: created when its connection is up, ready once it can carry (secure)
 * messages, ended when it closes.
 */
public interface ISessionListener {

    void sessionCreated(Session session);

    void sessionReady(Session session);

    void sessionEnded(Session session);
}
