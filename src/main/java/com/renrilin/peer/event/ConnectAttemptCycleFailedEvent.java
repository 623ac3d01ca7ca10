package com.renrilin.peer.event;

import com.renrilin.peer.Peer;
import com.renrilin.peer.RemotePeer;

/**
 * Every connect mode (host, public, traverse) has failed once for the remote peer; it will be retried after its back-off.
 */
public class ConnectAttemptCycleFailedEvent extends PeerEvent {

    public ConnectAttemptCycleFailedEvent(Peer sourcePeer, RemotePeer targetPeer) {
        super(sourcePeer, targetPeer);
    }
}
