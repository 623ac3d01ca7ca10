package com.ixlatra.common.peer.message;

import com.renrilin.peer.message.PeerMessage;

/**
 * Sent by a target back to the source once it has connected its side of the backup.
 */
public class TargetBackupConnectedMessage2 extends PeerMessage implements IPeerBackupSetupMessage {

    private static final long serialVersionUID = -2763982850319684276L;

    private long sourceGuid;

    private long targetGuid;

    public TargetBackupConnectedMessage2() {
    }

    public TargetBackupConnectedMessage2(long sourceGuid, long targetGuid) {
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid + "]";
    }
}
