package com.ixlatra.service.model;

import com.renrilin.backup.restore.RestoreJob;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The restores the user asked for, by restore id in the order they were added, saved with the
 * ServiceModel until they are removed. BackupController hands them to the backup entities when
 * the queue's observers are told. The requested restore is the one the user has just started:
 * it wins over others of the same source or destination.
 */
public class RestoreJobQueue extends Model implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(RestoreJobQueue.class.getName());

    private final Map<Long, RestoreJob> jobs = new LinkedHashMap<Long, RestoreJob>();

    /** The restore id of the requested restore, 0 for none. */
    private long requestedRestoreId;

    /**
     * Adds the job, in place of any with its restore id.
     */
    public synchronized void add(RestoreJob job) {
        jobs.put(job.getRestoreId(), job);
    }

    /**
     * @return the job, or null if none has this restore id
     */
    public synchronized RestoreJob get(long restoreId) {
        return jobs.get(restoreId);
    }

    /**
     * @return the job removed, or null if none had this restore id
     */
    public synchronized RestoreJob remove(long restoreId) {
        return jobs.remove(restoreId);
    }

    /**
     * @return a copy of the jobs, oldest first
     */
    public synchronized List<RestoreJob> list() {
        return new ArrayList<RestoreJob>(jobs.values());
    }

    public synchronized void clear() {
        jobs.clear();
        requestedRestoreId = 0;
    }

    /**
     * @param restoreId the restore the user has just started, 0 for none
     */
    public synchronized void setRequestedRestoreId(long restoreId) {
        this.requestedRestoreId = restoreId;
    }

    /**
     * @return the requested job, or null if none is requested or it is no longer queued
     */
    public synchronized RestoreJob getRequested() {
        return jobs.get(requestedRestoreId);
    }

    public void log() {
        for (RestoreJob job : list()) {
            log.config("RestoreJobQueue.job=" + job);
        }
    }
}
