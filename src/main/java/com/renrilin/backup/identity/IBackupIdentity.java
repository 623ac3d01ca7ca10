package com.renrilin.backup.identity;

/**
 * A computer as one end of a backup: the source whose files are backed up or the target that
 * holds them.
 */
public interface IBackupIdentity {

    long getGuid();

    int getUserId();

    /** @return true for a computer backed up inside its parent's archive folder (e.g. a drive) */
    boolean isChild();

    /** @return the parent computer's guid, null when not a child */
    Long getParentGuid();

    /** @return true when this computer is used as a backup target */
    boolean isTarget();

    /** @return true for the central server (the authority) */
    boolean isCpc();

    /** @return true for a hosted destination */
    boolean isHosted();

    /** @return the time backups to this computer resume after a pause, 0 for none */
    long getResumeTime();

    /** @return the folder under which this source's archive is kept, null if not set */
    String getManifestPath();

    void setManifestPath(String manifestPath);
}
