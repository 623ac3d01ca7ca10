/*
 * Pauses backup to the target named by guid until resumeTime; toString prints both values.
 */
package com.ixlatra.service.ui.message;

/**
 * Pauses the backup to a target until the resume time (0 resumes).
 */
public class PauseBackupMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = 7748950301115849270L;

    private long guid;

    /**
     * The no-arg constructor leaves this 0, and by the class rule 0 means resume rather than
     * pause.
     */
    private long resumeTime;

    public PauseBackupMessage() {
    }

    public PauseBackupMessage(long guid, long resumeTime) {
        this.guid = guid;
        this.resumeTime = resumeTime;
    }

    public long getGuid() {
        return guid;
    }

    public long getResumeTime() {
        return resumeTime;
    }

    @Override
    public String toString() {
        return super.toString() + "[guid=" + guid + ", resumeTime=" + resumeTime + "]";
    }
}
