package com.renrilin.backup;

/**
 * What woke the backup selector, so that it looks again at which target to back up to or
 * restore from.
 */
public enum WakeupCode {
    SetUp,
    SetLicense,
    StartBackupManager,
    StopBackupManager,
    EnableBackup,
    DisableBackup,
    PauseBackup,
    Disconnect,
    ValidateTargets,
    ValidationDone,
    BackupReady,
    BackupNotReady,
    UsingForBackup,
    NotUsingForBackup,
    BackupStopped,
    BackupCompleted,
    RestoreStopped,
    QueueRestore,
    ArchiveMaintenance,
    CacheMaintenance,
    OutOfSpace,
    ScanStarted,
    ScanStopped,
    FileCheckDone,
    ModelChanged,
    ServiceCommand
}
