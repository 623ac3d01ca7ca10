package com.ixlatra.common.net;

import com.renrilin.event.IEvent;

/**
 * The connection discovery has started, stopped or finished a round; published on the peer.
 */
public class ConnectionDiscoveryStatusEvent implements IEvent {

    private final ConnectionDiscoveryStatus status;

    public ConnectionDiscoveryStatusEvent(ConnectionDiscoveryStatus status) {
        this.status = status;
    }

    public ConnectionDiscoveryStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + status + "]";
    }
}
