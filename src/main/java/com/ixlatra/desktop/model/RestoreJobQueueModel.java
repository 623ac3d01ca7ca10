package com.ixlatra.desktop.model;

import com.renrilin.backup.restore.RestoreJob;

import java.util.ArrayList;
import java.util.List;

/**
 * The restores the service has queued or running (RestoreJobsResponseMessage).
 */
public class RestoreJobQueueModel extends Model {

    private final List<RestoreJobModel> jobs = new ArrayList<RestoreJobModel>();

    public synchronized void setJobs(List<RestoreJob> list) {
        jobs.clear();
        for (RestoreJob job : list) {
            jobs.add(new RestoreJobModel(job));
        }
    }

    /**
     * A copy: changing it leaves the queue as it is.
     */
    public synchronized List<RestoreJobModel> list() {
        return new ArrayList<RestoreJobModel>(jobs);
    }

    /**
     * @param includeCompleted
     *            whether a completed restore still counts
     */
    public synchronized boolean isRestoring(boolean includeCompleted) {
        for (RestoreJobModel job : jobs) {
            if (includeCompleted || !job.getJob().isCompleted()) {
                return true;
            }
        }
        return false;
    }
}
