package com.renrilin.backup.manifest;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The state file (~s) of archives from before cp.properties, read once to move its values into the
 * properties. It is read as key=value lines named like the getters; a missing value reads 0.
 */
class BackupState {

    private final Properties values = new Properties();

    BackupState(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            values.load(in);
        }
    }

    private long get(String key) {
        return Long.parseLong(values.getProperty(key, "0").trim());
    }

    int getManifestVersion() {
        return (int) get("manifestVersion");
    }

    long getLastBackupTimestamp() {
        return get("lastBackupTimestamp");
    }

    long getLastVerificationTimestamp() {
        return get("lastVerificationTimestamp");
    }

    long getAllottedCapacity() {
        return get("allottedCapacity");
    }

    int getNumFilesScanned() {
        return (int) get("numFilesScanned");
    }

    long getNumBytesScanned() {
        return get("numBytesScanned");
    }

    int getNumRemainingFiles() {
        return (int) get("numRemainingFiles");
    }

    long getNumRemainingBytes() {
        return get("numRemainingBytes");
    }

    long getNextBackupTimestamp() {
        return get("nextBackupTimestamp");
    }

    long getLastCompletedCheckTimestamp() {
        return get("lastCompletedCheckTimestamp");
    }

    long getRemoteManifestSize() {
        return get("remoteManifestSize");
    }

    @Override
    public String toString() {
        return "BackupState" + values;
    }
}
