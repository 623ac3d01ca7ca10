package com.renrilin.backup;

/**
 * Marks the application's backup manager, the one object that both backs up this computer and
 * keeps the backups of others.
 */
public interface IBackupManager {
}
