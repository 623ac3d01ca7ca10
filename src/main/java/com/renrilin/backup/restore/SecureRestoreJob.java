package com.renrilin.backup.restore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The part of a {@link RestoreJob} that the destination holding the archive needs to send the
 * files back: which backup, which files as of which times, with or without deleted files. It
 * leaves out the private key and where the files are written, which stay with the computer that
 * restores them.
 */
public class SecureRestoreJob implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long restoreId;

    private final int userId;

    private final long sourceId;

    private final long targetId;

    private final List<RestoreJob.Selection> selections;

    private final boolean includeDeleted;

    private final long sessionTimestamp;

    public SecureRestoreJob(RestoreJob job) {
        this.restoreId = job.getRestoreId();
        this.userId = job.getUserId();
        this.sourceId = job.getSourceId();
        this.targetId = job.getTargetId();
        this.selections = new ArrayList<RestoreJob.Selection>(job.getSelections());
        this.includeDeleted = job.isIncludeDeleted();
        this.sessionTimestamp = job.getSessionTimestamp();
    }

    public long getRestoreId() {
        return restoreId;
    }

    public int getUserId() {
        return userId;
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getTargetId() {
        return targetId;
    }

    public List<RestoreJob.Selection> getSelections() {
        return Collections.unmodifiableList(selections);
    }

    public boolean isIncludeDeleted() {
        return includeDeleted;
    }

    /** @return the job's session timestamp, sent back when the restore stops */
    public long getSessionTimestamp() {
        return sessionTimestamp;
    }

    /** @return the job as the destination serves it, see {@link RestoreJob#RestoreJob(SecureRestoreJob)} */
    public RestoreJob toRestoreJob() {
        return new RestoreJob(this);
    }

    @Override
    public String toString() {
        return "SecureRestoreJob[id=" + restoreId + ", " + sourceId + ">" + targetId + ", selections=" + selections
            + ", includeDeleted=" + includeDeleted + ", sessionTimestamp=" + sessionTimestamp + "]";
    }
}
