package com.renrilin.backup.restore;

import java.io.Serializable;

/**
 * The metadata of a file version being restored (its attributes, as the backup handler stored
 * them): the stored bytes of the version's metadata block, read by the handler that restores the
 * file.
 */
public class RestoreMetadata implements Serializable {

    private static final long serialVersionUID = 1L;

    private final byte[] backupBytes;

    public RestoreMetadata(byte[] backupBytes) {
        this.backupBytes = backupBytes;
    }

    public byte[] getBackupBytes() {
        return backupBytes;
    }

    @Override
    public String toString() {
        return "RestoreMetadata[" + (backupBytes != null ? backupBytes.length + " bytes" : "none") + "]";
    }
}
