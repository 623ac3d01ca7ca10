package com.renrilin.peer.message;

/**
 * Keys of the values the peer layer keeps in a session.
 */
public interface MessageConstants {

    /**
     * The RemotePeer a session belongs to, once that peer has taken the session.
     */
    String REMOTE_PEER = "REMOTE_PEER";
}
