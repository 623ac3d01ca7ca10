package com.renrilin.backup.manifest;

import com.renrilin.backup.identity.BackupSourceIdentityProperties;

import java.io.File;
import java.util.Base64;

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

    /** @return the source's data key (its public key, Base64 in the "dataKey" entry), null if none */
    public byte[] getDataKey() {
        String value = getProperty("dataKey");
        return value != null ? Base64.getDecoder().decode(value) : null;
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

    public boolean isReplaceManifest() {
        return Boolean.parseBoolean(getProperty("replaceManifest"));
    }

    public boolean isMaintenanceRequired() {
        return Boolean.parseBoolean(getProperty("maintenanceRequired"));
    }

    public BackupServerProperties setMaintenanceRequired(boolean maintenanceRequired) {
        setProperty("maintenanceRequired", Boolean.toString(maintenanceRequired));
        return this;
    }
}
