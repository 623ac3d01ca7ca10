package com.renrilin.backup;

/**
 * Why a running backup to a target stopped.
 */
public enum BackupStopCode {

    /** Not stopped for a reason: the backup completed. */
    NONE,

    /** Stopped by the manager, e.g. when backup is disabled or the manager stops. */
    NORMAL,

    /** Paused by the user until a resume time. */
    PAUSED,

    /** The session to the target closed. */
    DISCONNECT,

    /** The target is closed for good. */
    CLOSED,

    /** The target is no longer used for backup. */
    NOT_USING,

    /** A restore from the target starts. */
    RESTORING,

    /** The manifest must be validated again first. */
    VALIDATION_NEEDED,

    /** The files to do are being replaced or cleared. */
    CLEAR_FILE_TODOS,

    /** The target said it is not ready for backup. */
    TARGET_NOT_READY,

    /** The target has no space left for this archive. */
    TARGET_OUT_OF_SPACE
}
