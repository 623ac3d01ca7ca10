/*
 * Static front for the restore files log, a second FilesLog under its own logger name. init opens
 * the file; done and failed events both write the entity's id pair, the file version's source path
 * and its length, with failures marked W.
 */
package com.ixlatra.service.backup;

import com.renrilin.backup.event.restore.FileRestoreDoneEvent;
import com.renrilin.backup.event.restore.FileRestoreFailedEvent;
import com.renrilin.logging.FileHandlerParams;

import java.io.IOException;
import java.util.logging.Level;

/**
 * The restore files log: each file restored (I), and each file that failed to restore (W).
 */
public final class RestoreFilesLogger {

    private static final FilesLog log = new FilesLog("com.ixlatra.service.backup.restoreFiles");

    private RestoreFilesLogger() {
    }

    public static void init(FileHandlerParams params) {
        try {
            log.init(params);
        } catch (IOException e) {
            // An open failure is only logged as a warning, so callers never see the IOException.
            java.util.logging.Logger.getLogger(RestoreFilesLogger.class.getName()).log(Level.WARNING,
                    "Unable to open the restore files log " + params + ", " + e, e);
        }
    }

    public static void info(FileRestoreDoneEvent event) {
        log.log(Level.INFO, event.getBackupEntity(), event.getFileVersion());
    }

    public static void warning(FileRestoreFailedEvent event) {
        // Unlike the backup retry line, a failure passes the file version, so its length is
        // written when the version is known.
        log.log(Level.WARNING, event.getBackupEntity(), event.getFileVersion());
    }
}
