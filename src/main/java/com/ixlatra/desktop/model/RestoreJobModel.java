package com.ixlatra.desktop.model;

import com.ixlatra.common.Computer;
import com.renrilin.backup.restore.RestoreJob;

/**
 * One restore of the service's queue.
 */
public class RestoreJobModel extends Model {

    private final RestoreJob job;

    public RestoreJobModel(RestoreJob job) {
        this.job = job;
    }

    public RestoreJob getJob() {
        return job;
    }

    /**
     * The computer whose files are restored; one the list does not know is only its guid.
     */
    public ComputerModel getSource() {
        ComputerModel cm = ComputerListModel.getInstance().getComputer(job.getSourceId());
        if (cm == null) {
            cm = new ComputerModel();
            cm.setComputer(new Computer(job.getSourceId()));
        }
        return cm;
    }
}
