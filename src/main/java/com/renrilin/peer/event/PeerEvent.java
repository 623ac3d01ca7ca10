/*
 * Base of the peer events: it pairs the local peer that raises the event with the remote peer it
 * concerns, both fixed at construction. Subclasses add no state.
 */
package com.renrilin.peer.event;

import com.renrilin.event.IEvent;
import com.renrilin.peer.Peer;
import com.renrilin.peer.RemotePeer;

/**
 * Something that happened between the local peer (source) and one remote peer (target).
 */
public abstract class PeerEvent implements IEvent {

    private final Peer sourcePeer;

    private final RemotePeer targetPeer;

    protected PeerEvent(Peer sourcePeer, RemotePeer targetPeer) {
        this.sourcePeer = sourcePeer;
        this.targetPeer = targetPeer;
    }

    public Peer getSourcePeer() {
        return sourcePeer;
    }

    public RemotePeer getTargetPeer() {
        return targetPeer;
    }

    @Override
    public String toString() {
        // Shows the subclass's simple name and the target only, not the source.
        return getClass().getSimpleName() + "[" + targetPeer + "]";
    }
}
