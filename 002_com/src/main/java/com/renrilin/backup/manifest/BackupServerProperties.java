package com.renrilin.backup.manifest;

import com.renrilin.backup.identity.BackupSourceIdentityProperties;

import java.io.File;

/**
 * The properties of an archive at its destination: the source's identity, the space allotted to it
 * and what the source last reported of its scan.
 */
public class BackupServerProperties extends BackupArchiveProperties {

    private static final long serialVersionUID = 1L;

    public BackupServerProperties(File file) {
        super(file);
    }

    public BackupSourceIdentityProperties getBackupSourceIdentityProperties() {
        BackupSourceIdentityProperties identity = new BackupSourceIdentityProperties();
        for (String key : BackupSourceIdentityProperties.KEYS) {
            String value = getProperty(key);
            if (value != null) {
                identity.setProperty(key, value);
            }
        }
        return identity;
    }

    public void setFromBackupSourceIdentityProperties(BackupSourceIdentityProperties identity) {
        putAll(identity);
    }

    public void setAllottedCapacity(long allottedCapacity) {
        setLong("allottedCapacity", allottedCapacity);
    }

    public int getNumFilesScanned() {
        return (int) getLong("numFilesScanned", 0);
    }

    public void setNumFilesScanned(int numFilesScanned) {
        setLong("numFilesScanned", numFilesScanned);
    }

    public long getNumBytesScanned() {
        return getLong("numBytesScanned", 0);
    }

    public void setNumBytesScanned(long numBytesScanned) {
        setLong("numBytesScanned", numBytesScanned);
    }

    public int getNumRemainingFiles() {
        return (int) getLong("numRemainingFiles", 0);
    }

    public void setNumRemainingFiles(int numRemainingFiles) {
        setLong("numRemainingFiles", numRemainingFiles);
    }

    public long getNumRemainingBytes() {
        return getLong("numRemainingBytes", 0);
    }

    public void setNumRemainingBytes(long numRemainingBytes) {
        setLong("numRemainingBytes", numRemainingBytes);
    }

    /** Whether the source must send its whole manifest again. */
    public BackupServerProperties setReplaceManifest(boolean replaceManifest) {
        setProperty("replaceManifest", Boolean.toString(replaceManifest));
        return this;
    }

    public BackupServerProperties setMaintenanceRequired(boolean maintenanceRequired) {
        setProperty("maintenanceRequired", Boolean.toString(maintenanceRequired));
        return this;
    }
}
