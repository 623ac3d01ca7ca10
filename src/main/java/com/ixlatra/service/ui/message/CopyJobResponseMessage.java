package com.ixlatra.service.ui.message;

import com.renrilin.io.CopyJob;

import java.util.Properties;

/**
 * A copy (archive move) job's state; for a move request, the archive already at the new location
 * (to attach instead), or that the source archive is missing and the location was just changed.
 */
public class CopyJobResponseMessage extends ServiceResponseMessage {

    private static final long serialVersionUID = 3087672772255178039L;

    private CopyJob job;

    private Properties archiveProperties;

    private boolean sourceMissing;

    public CopyJob getJob() {
        return job;
    }

    public void setJob(CopyJob job) {
        this.job = job;
    }

    public Properties getArchiveProperties() {
        return archiveProperties;
    }

    public void setArchiveProperties(Properties archiveProperties) {
        this.archiveProperties = archiveProperties;
    }

    public boolean isSourceMissing() {
        return sourceMissing;
    }

    public void setSourceMissing(boolean sourceMissing) {
        this.sourceMissing = sourceMissing;
    }

    @Override
    public String toString() {
        return super.toString() + "[job=" + job + ", archiveProperties=" + archiveProperties + ", sourceMissing=" + sourceMissing + "]";
    }
}
