/*
 * Asks the service to move the archive of the source that a SourceManifestCopyJob describes to a
 * new location, which is given as a plain string.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.SourceManifestCopyJob;

/**
 * Moves a source's archive to a new location.
 */
public class MoveJobRequestMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = 634452281871969377L;

    private SourceManifestCopyJob job;

    /**
     * Kept as a String rather than a Path, and stored exactly as the client sent it.
     */
    private String newArchiveLocation;

    public MoveJobRequestMessage() {
    }

    public MoveJobRequestMessage(SourceManifestCopyJob job, String newArchiveLocation) {
        this.job = job;
        this.newArchiveLocation = newArchiveLocation;
    }

    /**
     * Returns the job object itself, so the receiver sees the very job the sender built.
     */
    public SourceManifestCopyJob getJob() {
        return job;
    }

    public String getNewArchiveLocation() {
        return newArchiveLocation;
    }

    @Override
    public String toString() {
        return super.toString() + "[job=" + job + ", newArchiveLocation=" + newArchiveLocation + "]";
    }
}
