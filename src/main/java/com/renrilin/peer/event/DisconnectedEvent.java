package com.renrilin.peer.event;

import com.renrilin.peer.Peer;
import com.renrilin.peer.RemotePeer;

/**
 * The session of a connected remote peer has ended.
 */
public class DisconnectedEvent extends PeerEvent {

    public DisconnectedEvent(Peer sourcePeer, RemotePeer targetPeer) {
        super(sourcePeer, targetPeer);
    }
}
