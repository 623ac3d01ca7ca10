package com.ixlatra.common.peer.message;

import com.renrilin.peer.message.PeerMessage;

/**
 * Sent by a source to its target once the source has connected its side of the backup.
 */
public class SourceBackupConnectedMessage2 extends PeerMessage implements IPeerBackupSetupMessage {

    private static final long serialVersionUID = 1673337604312089517L;

    private long sourceGuid;

    private long targetGuid;

    public SourceBackupConnectedMessage2() {
    }

    public SourceBackupConnectedMessage2(long sourceGuid, long targetGuid) {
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
