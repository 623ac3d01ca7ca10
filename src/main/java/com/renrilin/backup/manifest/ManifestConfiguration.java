/*
 * Holds the settings needed to build a manifest manager: the manager class, the manifest path, a
 * BackupId made from the source and target ids, the backup-target and soft-delete flags, and the
 * block archive data file size. The class, ids, flags and file size are fixed at construction. The
 * path, the usingForBackup flag and the handler can change afterwards through updatePaths and the
 * two setters. Until those setters are called, usingForBackup is false and the handler is null.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupId;

public class ManifestConfiguration {

    private final Class<? extends ManifestManager> manifestManagerClass;
    private String manifestPath;
    private final BackupId backupId;
    private final boolean isBackupTarget;
    private final boolean softDelete;
    /**
     * Not set by the constructor, so it starts false until setUsingForBackup is called.
     */
    private boolean usingForBackup;
    private final long blockArchiveDataFileSize;
    private ManifestManager.IManifestManagerHandler handler;

    /**
     * Helper class for passing manifest construction info around.
     */
    public ManifestConfiguration(final Class<? extends ManifestManager> manifestManagerClass, final String manifestPath,
        final long sourceId, final long targetId, final boolean isBackupTarget, final boolean softDelete,
        final long blockArchiveDataFileSize) {

        this.manifestManagerClass = manifestManagerClass;

        this.manifestPath = manifestPath;

        // The two ids are kept only inside this BackupId, and getSourceId and getTargetId read
        // them back through getSourceGuid and getTargetGuid.
        this.backupId = new BackupId(sourceId, targetId);

        this.isBackupTarget = isBackupTarget;

        this.softDelete = softDelete;

        this.blockArchiveDataFileSize = blockArchiveDataFileSize;
    }

    public Class<? extends ManifestManager> getManifestManagerClass() {
        return manifestManagerClass;
    }

    public String getManifestPath() {
        return manifestPath;
    }

    public BackupId getBackupId() {
        return backupId;
    }

    public long getSourceId() {
        return backupId.getSourceGuid();
    }

    public long getTargetId() {
        return backupId.getTargetGuid();
    }

    public boolean isBackupTarget() {
        return isBackupTarget;
    }

    public boolean isSoftDelete() {
        return softDelete;
    }

    /**
     * Replaces only the manifest path; every other setting keeps its constructed value.
     */
    public void updatePaths(final String manifestPath) {
        this.manifestPath = manifestPath;
    }

    public boolean isUsingForBackup() {
        return usingForBackup;
    }

    public void setUsingForBackup(final boolean usingForBackup) {
        this.usingForBackup = usingForBackup;
    }

    public long getBlockArchiveDataFileSize() {
        return blockArchiveDataFileSize;
    }

    public ManifestManager.IManifestManagerHandler getHandler() {
        return handler;
    }

    public void setHandler(final ManifestManager.IManifestManagerHandler handler) {
        this.handler = handler;
    }

    /**
     * The handler is left out of this text, and the ids appear through BackupId's own toString.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ManifestConfiguration[");
        b.append(backupId);
        b.append(", manifestManagerClass = ").append(manifestManagerClass);
        b.append(", manifestPath = ").append(manifestPath);
        b.append(", isBackupTarget = ").append(isBackupTarget);
        b.append(", softDelete = ").append(softDelete);
        b.append(", usingForBackup = ").append(usingForBackup);
        b.append(", blockArchiveDataFileSize = ").append(blockArchiveDataFileSize);
        b.append("]");
        return b.toString();
    }
}
