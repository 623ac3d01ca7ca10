package com.ixlatra.common.peer.message;

import com.renrilin.peer.message.PeerMessage;

/**
 * A peer's RemoteServiceConfig (machine name, location, backup run window) as XML.
 */
public class RemoteServiceConfigMessage extends PeerMessage implements ISourceMessage, ITargetMessage {

    private static final long serialVersionUID = -8865593135149560452L;

    private String configXml;

    public RemoteServiceConfigMessage() {
    }

    public RemoteServiceConfigMessage(String configXml) {
        this.configXml = configXml;
    }
}
