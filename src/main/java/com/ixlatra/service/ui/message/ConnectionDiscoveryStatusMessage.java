/*
 * Carries one ConnectionDiscoveryStatus as the value of ValueMessage; the class adds nothing
 * beyond the type that marks what the value means.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.net.ConnectionDiscoveryStatus;

/**
 * The state of the connection discovery.
 */
public class ConnectionDiscoveryStatusMessage extends ValueMessage<ConnectionDiscoveryStatus> {

    private static final long serialVersionUID = 2173400581845375013L;

    public ConnectionDiscoveryStatusMessage() {
    }

    public ConnectionDiscoveryStatusMessage(ConnectionDiscoveryStatus status) {
        super(status);
    }
}
