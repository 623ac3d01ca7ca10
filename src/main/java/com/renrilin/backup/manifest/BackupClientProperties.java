package com.renrilin.backup.manifest;

import java.io.File;

/**
 * The properties of a backup computer's cache of its archive at one destination.
 */
public class BackupClientProperties extends BackupArchiveProperties {

    private static final long serialVersionUID = 1L;

    public BackupClientProperties(File file) {
        super(file);
    }

    /** @return when the next backup is due, -1 if not known */
    public long getNextBackupTimestamp() {
        return getLong("nextBackupTimestamp", -1);
    }

    public BackupClientProperties setNextBackupTimestamp(long timestamp) {
        setLong("nextBackupTimestamp", timestamp);
        return this;
    }

    /** @return the size of the archive's manifest at the destination */
    public long getRemoteManifestSize() {
        return getLong("remoteManifestSize", 0);
    }

    public BackupClientProperties setRemoteManifestSize(long size) {
        setLong("remoteManifestSize", size);
        return this;
    }

    /** @param entryNumber the file manifest entry a sync resumes from, 0 to start over */
    public BackupClientProperties setFmfEntryNumber(int entryNumber) {
        setLong("fmfEntryNumber", entryNumber);
        return this;
    }

    /** @param recordNumber the block manifest record a sync resumes from, 0 to start over */
    public BackupClientProperties setBmfRecordNumber(long recordNumber) {
        setLong("bmfRecordNumber", recordNumber);
        return this;
    }
}
