/*
 * Static front for the backup files log, backed by one shared FilesLog. init opens its file; a
 * done event writes the entity's id pair with the file version's source path and length, and a
 * retry event writes only the path.
 */
package com.ixlatra.service.backup;

import com.renrilin.backup.event.backup.FileBackupDoneEvent;
import com.renrilin.backup.event.backup.FileBackupRetryEvent;
import com.renrilin.logging.FileHandlerParams;

import java.io.IOException;
import java.util.logging.Level;

/**
 * The backup files log: each file backed up (I), and each file whose backup is tried again (W).
 */
public final class BackupFilesLogger {

    private static final FilesLog log = new FilesLog("com.ixlatra.service.backup.files");

    private BackupFilesLogger() {
    }

    public static void init(FileHandlerParams params) {
        try {
            log.init(params);
        } catch (IOException e) {
            // The failure is only logged as a warning to this class's own logger, so callers never
            // see the IOException.
            java.util.logging.Logger.getLogger(BackupFilesLogger.class.getName()).log(Level.WARNING,
                    "Unable to open the backup files log " + params + ", " + e, e);
        }
    }

    public static void info(FileBackupDoneEvent event) {
        log.log(Level.INFO, event.getBackupEntity(), event.getFileVersion());
    }

    public static void warning(FileBackupRetryEvent event) {
        // A length of -1 makes FilesLog leave the length off the line.
        log.log(Level.WARNING, event.getBackupEntity(), event.getBackupFile().getSourcePath(), -1);
    }
}
