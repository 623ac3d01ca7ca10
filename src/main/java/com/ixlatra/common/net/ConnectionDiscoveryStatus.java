package com.ixlatra.common.net;

import java.io.Serializable;

/**
 * The state of the connection discovery (how this computer reaches and is reached by the
 * others), as the peer layer and the UI are told of it.
 */
public class ConnectionDiscoveryStatus implements Serializable {

    private static final long serialVersionUID = 9172931274366586372L;

    private final boolean running;

    public ConnectionDiscoveryStatus(boolean running) {
        this.running = running;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public String toString() {
        return "ConnectionDiscoveryStatus[running=" + running + "]";
    }
}
