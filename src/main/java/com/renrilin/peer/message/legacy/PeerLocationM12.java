package com.renrilin.peer.message.legacy;

import com.renrilin.peer.PeerLocation;

/**
 * A peer's id and location as the legacy (M12) identifier messages carry them.
 */
public class PeerLocationM12 extends LocationM12 {

    private static final long serialVersionUID = 1308291941846440371L;

    private final long peerId;

    public PeerLocationM12(long peerId, PeerLocation location) {
        super(location);
        this.peerId = peerId;
    }

    public long getPeerId() {
        return peerId;
    }

    @Override
    public String toString() {
        return peerId + "@" + getFullAddress();
    }
}
