package com.renrilin.backup.manifest;

import com.renrilin.io.CompressUtility;
import com.renrilin.io.FileUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The properties of an archive, kept in its cp.properties file. A file that does not exist yet
 * stands for a new archive, which starts at the current manifest version (7); an existing file
 * without a version reads as version 0.
 */
public class BackupArchiveProperties extends Properties {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(BackupArchiveProperties.class.getName());

    private static final int CURRENT_MANIFEST_VERSION = 7;

    public enum ReduceState {
        OFF, QUEUED, RUNNING
    }

    private final File file;

    public BackupArchiveProperties(File file) {
        this.file = file;
        if (file != null && file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                load(in);
            } catch (IOException e) {
                log.log(Level.WARNING, "Unable to read archive properties " + file + ", " + e, e);
            }
        } else {
            setManifestVersion(CURRENT_MANIFEST_VERSION);
        }
    }

    /**
     * Writes the properties over the file, through a temporary file so a crash leaves the old or the
     * new properties. A failure is logged.
     */
    public synchronized void store() {
        File tmp = new File(file.getPath() + ".tmp");
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            store(out, null);
            FileUtility.writeBytesDurable(tmp.getPath(), out.toByteArray());
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            log.log(Level.WARNING, "Unable to store archive properties " + file + ", " + e, e);
        }
    }

    /**
     * Drops every value but the manifest version, which the archive's files keep, and stores.
     */
    @Override
    public synchronized void clear() {
        reset();
        store();
    }

    /** Drops every value but the manifest version, without storing. */
    public synchronized void reset() {
        int manifestVersion = getManifestVersion();
        super.clear();
        setManifestVersion(manifestVersion);
    }

    public int getManifestVersion() {
        return (int) getLong("manifestVersion", 0);
    }

    public void setManifestVersion(int manifestVersion) {
        setLong("manifestVersion", manifestVersion);
    }

    public long getLastBackupTimestamp() {
        return getLong("lastBackupTimestamp", 0);
    }

    public void setLastBackupTimestamp(long timestamp) {
        setLong("lastBackupTimestamp", timestamp);
    }

    public void setLastCompletedBackupTimestamp(long timestamp) {
        setLong("lastCompletedBackupTimestamp", timestamp);
    }

    public long getLastCompletedBackupTimestamp() {
        return getLong("lastCompletedBackupTimestamp", 0);
    }

    public void setBackupPathsLastModified(long lastModified) {
        setLong("backupPathsLastModified", lastModified);
    }

    public long getBackupPathsLastModified() {
        return getLong("backupPathsLastModified", 0);
    }

    /** @return the time of the last validation that found both sides in step, 0 for none */
    public long getLastSyncTimestamp() {
        return getLong("lastSyncTimestamp", 0);
    }

    public void setLastSyncTimestamp(long timestamp) {
        setLong("lastSyncTimestamp", timestamp);
    }

    public long getLastMaintenanceTimestamp() {
        return getLong("lastMaintenanceTimestamp", 0);
    }

    public void setLastMaintenanceTimestamp(long timestamp) {
        setLong("lastMaintenanceTimestamp", timestamp);
    }

    /** Starts the maintenance clock now, unless it has been set before. */
    public void initLastMaintenanceTimestamp() {
        if (getLong("lastMaintenanceTimestamp", 0) <= 0) {
            setLastMaintenanceTimestamp(System.currentTimeMillis());
        }
    }

    /** @param verifySourceLength true for the next maintenance to check each version's length against its blocks */
    public BackupArchiveProperties setVerifySourceLength(boolean verifySourceLength) {
        setProperty("verifySourceLength", Boolean.toString(verifySourceLength));
        return this;
    }

    public BackupArchiveProperties setFmfRepairNeeded(boolean fmfRepairNeeded) {
        setProperty("fmfRepairNeeded", Boolean.toString(fmfRepairNeeded));
        return this;
    }

    public ReduceState getReduceState() {
        try {
            return ReduceState.valueOf(getProperty("reduceState", ReduceState.OFF.name()));
        } catch (IllegalArgumentException e) {
            return ReduceState.OFF;
        }
    }

    public BackupArchiveProperties setReduceState(ReduceState reduceState) {
        setProperty("reduceState", reduceState.name());
        return this;
    }

    /** @return true while a reduce runs; a queued one is not running yet */
    /** @return which blocks a backup keeps while the archive is reduced, 0 outside a reduce */
    public byte getKeepBlockState() {
        return (byte) getLong("keepBlockState", 0);
    }

    public boolean isReducing() {
        return getReduceState() == ReduceState.RUNNING;
    }

    public BackupArchiveProperties setReportCompactStats(CompactStats stats) {
        try {
            setProperty("reportCompactStats", Base64.getEncoder().encodeToString(CompressUtility.compressObject(stats)));
        } catch (IOException e) {
            log.log(Level.WARNING, "Unable to keep compact stats " + stats + ", " + e, e);
        }
        return this;
    }

    /** @return the compact stats kept for reporting, or null */
    public CompactStats getReportCompactStats() {
        String value = getProperty("reportCompactStats");
        if (value != null) {
            try {
                return (CompactStats) CompressUtility.uncompressObject(Base64.getDecoder().decode(value));
            } catch (IOException | RuntimeException e) {
                log.warning("Invalid compact stats in " + file + ", " + e);
            }
        }
        return null;
    }

    protected long getLong(String key, long defaultValue) {
        String value = getProperty(key);
        try {
            return value != null ? Long.parseLong(value.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            log.warning("Invalid " + key + "=" + value + " in " + file);
            return defaultValue;
        }
    }

    protected void setLong(String key, long value) {
        setProperty(key, Long.toString(value));
    }
}
