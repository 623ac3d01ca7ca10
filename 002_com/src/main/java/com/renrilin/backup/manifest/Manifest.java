package com.renrilin.backup.manifest;

import com.renrilin.io.path.FileId;

import java.io.IOException;

/**
 * An open archive, as ManifestManager.openManifest hands it out: its file manifest, block manifest
 * and transaction log.
 */
public class Manifest {

    private final ManifestManager mgr;

    Manifest(ManifestManager mgr) {
        this.mgr = mgr;
    }

    public FileManifest getFileManifest() {
        return mgr.getDataFiles().getFileManifest();
    }

    public IBlockManifest getBlockManifest() {
        return mgr.getDataFiles().getBlockManifest();
    }

    public TransactionLog getTxLog() {
        return mgr.getDataFiles().getTransactionLog();
    }

    /** Empties the archive: its files, their versions and blocks, and its transactions. */
    public void clearManifest() throws IOException {
        getFileManifest().clear();
        getBlockManifest().clear();
        getTxLog().clear();
    }

    /**
     * Drops every version of a backed-up file: its entry leaves the file manifest. Its blocks stay
     * in the block archive until a reduce finds them unused; with queueReduce a reduce is queued,
     * unless one is running.
     */
    public void truncateBackupFile(FileId fileId, boolean queueReduce) throws IOException {
        getFileManifest().removeSecureBackupFile(fileId);
        if (queueReduce) {
            BackupArchiveProperties props = mgr.getProperties();
            if (!props.isReducing()) {
                props.setReduceState(BackupArchiveProperties.ReduceState.QUEUED).store();
            }
        }
    }
}
