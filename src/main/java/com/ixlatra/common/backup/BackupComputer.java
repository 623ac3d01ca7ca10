package com.ixlatra.common.backup;

import com.ixlatra.common.Computer;
import com.renrilin.backup.identity.IBackupIdentity;

/**
 * A computer of the social network as one end of a backup, with what the service decides for it:
 * the space allotted to it, where its archive goes and when backups to it resume after a pause.
 */
public class BackupComputer implements IBackupIdentity {

    private final Computer computer;

    private long allotted;

    /** True when the allotted space is shared by all of the user's related computers. */
    private boolean allottedForAllRelated;

    private String manifestPath;

    private long resumeTime;

    public BackupComputer(Computer computer) {
        this.computer = computer;
    }

    public Computer getComputer() {
        return computer;
    }

    public long getGuid() {
        return computer.getGuid();
    }

    public int getUserId() {
        return computer.getUserId();
    }

    public boolean isChild() {
        return computer.isChild();
    }

    public Long getParentGuid() {
        return computer.getParentGuid();
    }

    public boolean isTarget() {
        return computer.isTarget();
    }

    /**
     * @return true when this computer backs up to us
     */
    public boolean isSource() {
        return computer.isSource();
    }

    public boolean isCpc() {
        return computer.isCpc();
    }

    public boolean isHosted() {
        return computer.isHost();
    }

    public long getAllotted() {
        return allotted;
    }

    public boolean isAllottedForAllRelated() {
        return allottedForAllRelated;
    }

    /**
     * @param allotted the bytes allotted, -1 for no limit
     * @param forAllRelated true when they are shared by all of the user's related computers
     */
    public void setAllotted(long allotted, boolean forAllRelated) {
        this.allotted = allotted;
        this.allottedForAllRelated = forAllRelated;
    }

    public long getResumeTime() {
        return resumeTime;
    }

    public void setResumeTime(long resumeTime) {
        this.resumeTime = resumeTime;
    }

    public String getManifestPath() {
        return manifestPath;
    }

    public void setManifestPath(String manifestPath) {
        this.manifestPath = manifestPath;
    }

    @Override
    public String toString() {
        return "BackupComputer[" + computer.getGuid() + ", user=" + computer.getUserId() + ", allotted=" + allotted
                + (allottedForAllRelated ? " (all related)" : "") + ", manifestPath=" + manifestPath + ", resumeTime=" + resumeTime + "]";
    }
}
