/*
 * Wraps one named java.util.logging Logger and the FileHandler it adds. Lines reach a file only
 * after init adds that handler. Each line holds the entity's id pair, a path and an optional
 * length. LineFormat puts the level's first letter and a millisecond timestamp in front of it.
 */
package com.ixlatra.service.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.manifest.IFileVersion;
import com.renrilin.logging.FileHandlerParams;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * A log of files, one line each, in its own file (the backup files log, the restore files log):
 * "I 2026-08-01 12:00:00.000 &lt;source&gt;-&gt;&lt;target&gt; &lt;path&gt; &lt;length&gt;".
 * Nothing is passed on to the service log.
 */
class FilesLog {

    private final Logger logger;

    private FileHandler handler;

    FilesLog(String name) {
        logger = Logger.getLogger(name);
        logger.setUseParentHandlers(false);
    }

    /**
     * Opens the file the parameters name, closing any opened before.
     */
    synchronized void init(FileHandlerParams params) throws IOException {
        // The old handler is removed before it is closed, so calling init again switches files
        // without writing to a closed handler.
        if (handler != null) {
            logger.removeHandler(handler);
            handler.close();
        }
        handler = new FileHandler(params.getPattern(), params.getLimit(), params.getCount(), params.isAppend());
        handler.setEncoding("UTF-8");
        handler.setFormatter(new LineFormat());
        handler.setLevel(params.getLevel());
        logger.addHandler(handler);
        // Both handler and logger take the level, so lines below it are dropped before any
        // formatting.
        logger.setLevel(params.getLevel());
    }

    void log(Level level, BackupEntity entity, IFileVersion fileVersion) {
        // A null file version still writes a line, with "null" as path and no length.
        if (fileVersion == null) {
            log(level, entity, null, -1);
        } else {
            log(level, entity, fileVersion.getBackupFile().getSourcePath(), fileVersion.getVersion().getSourceLength());
        }
    }

    void log(Level level, BackupEntity entity, String path, long length) {
        // The check skips building the message string when the level is off.
        if (logger.isLoggable(level)) {
            logger.log(level, entity.getIdPair() + " " + path + (length >= 0 ? " " + length : ""));
        }
    }

    private static class LineFormat extends Formatter {

        private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        /**
         * SimpleDateFormat is not thread-safe, so format is synchronized on the formatter.
         */
        @Override
        public synchronized String format(LogRecord record) {
            return record.getLevel().getName().charAt(0) + " " + dateFormat.format(new Date(record.getMillis())) + " "
                    + record.getMessage() + System.getProperty("line.separator");
        }
    }
}
