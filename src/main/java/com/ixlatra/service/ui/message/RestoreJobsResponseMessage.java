/*
 * Lists the queued restore jobs in an ArrayList that the message owns.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.RestoreJob;

import java.util.ArrayList;
import java.util.List;

/**
 * The queued restore jobs.
 */
public class RestoreJobsResponseMessage extends ServiceMessage {

    private static final long serialVersionUID = -4433363485968993167L;

    /**
     * Null until setJobs runs, so getJobs can return null.
     */
    private ArrayList<RestoreJob> jobs;

    public List<RestoreJob> getJobs() {
        return jobs;
    }

    public void setJobs(List<RestoreJob> jobs) {
        // Copies the given list, so later changes to the caller's list do not reach the message; a
        // null list throws here.
        this.jobs = new ArrayList<RestoreJob>(jobs);
    }

    @Override
    public String toString() {
        return super.toString() + "[jobs=" + jobs + "]";
    }
}
