/*
 * Request that wraps one RestoreJob for the service to queue; the no-argument constructor leaves
 * the job null.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.RestoreJob;

/**
 * Queues a restore job.
 */
public class AddRestoreMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = 2156471711437031277L;

    private RestoreJob job;

    public AddRestoreMessage() {
    }

    public AddRestoreMessage(RestoreJob job) {
        this.job = job;
    }

    public RestoreJob getJob() {
        return job;
    }

    @Override
    public String toString() {
        // Shows the job through its own toString.
        return super.toString() + "[job=" + job + "]";
    }
}
