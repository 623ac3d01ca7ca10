package com.renrilin.backup;

/**
 * Why a backup (a source to a target) cannot take backups now. The names are used as they are:
 * in commands (valueOf) and in text keys such as "status.BackupNotReadyCode.NOT_AVAILABLE".
 */
public enum BackupNotReadyCode {

    /** The other side is not connected or has not said it is ready. */
    NOT_AVAILABLE,

    /** Backup is turned off (by the schedule, a command or the settings). */
    DISABLED,

    /** The destination is busy with other work for this archive. */
    BUSY,

    /** The space allotted to the archive was reduced below what it holds. */
    CAPACITY_REDUCED,

    /** The archive has not been created yet. */
    MANIFEST_NOT_INITIALIZED,

    /** The archive is of an older version and must be migrated before use. */
    MANIFEST_MIGRATION_NEEDED,

    /** The archive is being moved to another folder. */
    MANIFEST_MOVED
}
