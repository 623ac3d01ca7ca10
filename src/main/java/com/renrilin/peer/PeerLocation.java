package com.renrilin.peer;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;

/**
 * The location of a peer, with its id and whether it is a host. Equality stays that of Location:
 * address and port.
 */
public class PeerLocation extends Location {

    private static final long serialVersionUID = 4735911020746281930L;

    private long peerId;

    private boolean host;

    public PeerLocation() {
    }

    public PeerLocation(long peerId, ILocation location) {
        super(location);
        this.peerId = peerId;
    }

    public PeerLocation(PeerLocation location) {
        super(location);
        this.peerId = location.getPeerId();
        this.host = location.isHost();
    }

    public long getPeerId() {
        return peerId;
    }

    public void setPeerId(long peerId) {
        this.peerId = peerId;
    }

    public boolean isHost() {
        return host;
    }

    public void setHost(boolean host) {
        this.host = host;
    }

    @Override
    public String toString() {
        return peerId + "@" + getFullAddress();
    }
}
