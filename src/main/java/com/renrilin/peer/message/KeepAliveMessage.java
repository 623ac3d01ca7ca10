package com.renrilin.peer.message;

/**
 * Sent on an idle connection so that both ends keep seeing traffic on it.
 */
public class KeepAliveMessage extends PeerMessage {

    private static final long serialVersionUID = -4380133261238600602L;

    public KeepAliveMessage() {
    }
}
