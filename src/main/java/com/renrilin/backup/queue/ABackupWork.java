package com.renrilin.backup.queue;

import com.renrilin.backup.BackupEntity;

/**
 * A piece of background work for one backup entity (or for none), queued with
 * TargetBackupManager.enqueueBackupWork. The entity's queue runs the work of highest priority first.
 */
public abstract class ABackupWork {

	private final BackupEntity backupEntity;

	/**
	 * @param backupEntity the entity the work is for; null for work of the whole manager
	 */
	protected ABackupWork(BackupEntity backupEntity) {
		this.backupEntity = backupEntity;
	}

	public BackupEntity getBackupEntity() {
		return backupEntity;
	}

	/** @return higher runs first */
	public abstract int getPriority();

	public abstract void performWork();

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[priority=" + getPriority() + ", " + (backupEntity != null ? backupEntity.getIdPair() : "-") + "]";
	}
}
