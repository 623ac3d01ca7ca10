package com.renrilin.backup.path;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.FileUtility;
import com.renrilin.os.file.FileStat;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What the scans found: the selected files (regular files, not folders) and their bytes, the files
 * the rules left out, each selected path, and when scans ran. Kept in the cache folder (cpss) and
 * sent to the desktop as it is.
 */
public class ScanStats implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(ScanStats.class.getName());

    /** The file it is saved to. */
    private transient String path;

    private final Map<String, ScanPath> scanPaths = new LinkedHashMap<String, ScanPath>();

    private String curScanPath;

    private int totalFiles;

    private long totalSize;

    private int numIgnored;

    private boolean scanning;

    private long scanStartDate;

    private long lastScanDate;

    private long lastCompletedScanDate;

    private long scanDurationInMs;

    private boolean checkForDeletes;

    /**
     * @return the stats saved at the path, or new ones (saved there) if there are none or they cannot be read
     */
    public static ScanStats getInstance(String path) {
        ScanStats stats = null;
        File file = new File(path);
        if (file.exists()) {
            try {
                stats = (ScanStats) CompressUtility.uncompressObject(Files.readAllBytes(file.toPath()));
                // a scan that was running when the stats were saved did not finish
                stats.scanning = false;
            } catch (IOException | ClassCastException e) {
                log.log(Level.WARNING, "Unable to read scan stats, starting new ones - path=" + path + ", " + e, e);
            }
        }
        boolean created = stats == null;
        if (created) {
            stats = new ScanStats();
        }
        stats.path = path;
        if (created) {
            // saved at once: this makes the cache folder, where the todo set is opened next
            stats.save();
        }
        return stats;
    }

    public synchronized void save() {
        if (path == null) {
            return;
        }
        try {
            File file = new File(path);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            FileUtility.writeBytes(path, CompressUtility.compressObject(this));
        } catch (IOException e) {
            log.log(Level.WARNING, "Unable to save scan stats - path=" + path + ", " + e, e);
        }
    }

    /** Clears what the scan found (keeping when scans ran and the delete check) and saves. */
    public synchronized void clearAndSave() {
        scanPaths.clear();
        curScanPath = null;
        totalFiles = 0;
        totalSize = 0;
        numIgnored = 0;
        save();
    }

    /** Forgets the last scans, so that the next check scans at once. */
    public synchronized void clearLastScan() {
        lastScanDate = 0;
        lastCompletedScanDate = 0;
    }

    public synchronized void startScanning() {
        scanning = true;
        scanStartDate = System.currentTimeMillis();
    }

    public synchronized void stopScanning() {
        scanning = false;
        curScanPath = null;
    }

    public synchronized boolean isScanning() {
        return scanning;
    }

    public synchronized ScanPath getScanPath(String safePath) {
        return scanPaths.get(safePath);
    }

    public synchronized void addScanPath(ScanPath scanPath) {
        scanPaths.put(scanPath.getPath(), scanPath);
    }

    public synchronized void setCurScanPath(String safePath) {
        this.curScanPath = safePath;
    }

    public synchronized long getLastCompletedScanDate() {
        return lastCompletedScanDate;
    }

    public synchronized void setLastCompletedScanDate(long lastCompletedScanDate) {
        this.lastCompletedScanDate = lastCompletedScanDate;
    }

    public synchronized void setLastScanDate(long lastScanDate) {
        this.lastScanDate = lastScanDate;
    }

    public synchronized void setScanDurationInMs(long scanDurationInMs) {
        this.scanDurationInMs = scanDurationInMs;
    }

    public synchronized boolean isCheckForDeletes() {
        return checkForDeletes;
    }

    public synchronized void setCheckForDeletes(boolean checkForDeletes) {
        this.checkForDeletes = checkForDeletes;
    }

    public synchronized void incrementNumIgnored() {
        numIgnored++;
    }

    /**
     * Counts a selected file found by a scan (scan true, also counted for the path being scanned)
     * or by the file watcher. Folders are not counted.
     */
    public synchronized void incrementStats(FileStat fileStat, boolean scan) {
        if (fileStat.isDirectory()) {
            return;
        }
        totalFiles++;
        totalSize += fileStat.length();
        ScanPath scanPath = scan && curScanPath != null ? scanPaths.get(curScanPath) : null;
        if (scanPath != null) {
            scanPath.addFile(fileStat.length());
        }
    }

    /** Takes back a file counted before, with the length it was counted with. */
    public synchronized void decrementStats(BackupFile backupFile, long length) {
        if (backupFile.isDirectory()) {
            return;
        }
        totalFiles--;
        totalSize -= length;
    }

    public synchronized int getTotalFiles() {
        return totalFiles;
    }

    public synchronized long getTotalSize() {
        return totalSize;
    }

    /** Serialized (saved or sent) under the lock, so that a scan does not change it meanwhile. */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    @Override
    public synchronized String toString() {
        return "ScanStats[scanning=" + scanning + ", totalFiles=" + totalFiles + ", totalSize=" + totalSize + ", numIgnored=" + numIgnored
                + ", curScanPath=" + curScanPath + ", scanStartDate=" + scanStartDate + ", lastScanDate=" + lastScanDate
                + ", lastCompletedScanDate=" + lastCompletedScanDate + ", scanDurationInMs=" + scanDurationInMs
                + ", checkForDeletes=" + checkForDeletes + ", scanPaths=" + scanPaths.values() + "]";
    }
}
