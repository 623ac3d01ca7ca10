package com.ixlatra.common.peer.message;

import com.renrilin.peer.message.PeerMessage;

/**
 * Exchanged by two backup peers on joining: each one's version and the oldest version it works
 * with.
 */
public class VersionMessage extends PeerMessage implements ISourceMessage, ITargetMessage {

    private static final long serialVersionUID = 4124300137615437188L;

    private long version;

    private long minimumVersion;

    public VersionMessage() {
    }

    public VersionMessage(long version, long minimumVersion) {
        this.version = version;
        this.minimumVersion = minimumVersion;
    }

    public long getVersion() {
        return version;
    }

    public long getMinimumVersion() {
        return minimumVersion;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[version=" + version + ", minimumVersion=" + minimumVersion + "]";
    }
}
