package com.ixlatra.common.cpc.message;

import com.renrilin.backup.restore.RestoreJob;

/**
 * Tells the authority that this computer started or completed a restore for another computer.
 */
public class CPCRestoreStatusMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 6325197887359407025L;

    private boolean completed;

    private RestoreJob job;

    public CPCRestoreStatusMessage() {
    }

    public CPCRestoreStatusMessage(boolean completed, RestoreJob job) {
        this.completed = completed;
        this.job = job;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[completed=" + completed + ", job=" + job + "]";
    }
}
