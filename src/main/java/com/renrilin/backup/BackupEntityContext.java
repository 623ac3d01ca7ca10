package com.renrilin.backup;

import com.renrilin.backup.identity.IBackupIdentity;

/**
 * What a backup entity is built from: its manager, the folder of its manifest, and the source and
 * target computers of the pair.
 */
public class BackupEntityContext {

	private final TargetBackupManager backupManager;
	private final String manifestPath;
	private final IBackupIdentity source;
	private final IBackupIdentity target;

	public BackupEntityContext(TargetBackupManager backupManager, String manifestPath, IBackupIdentity source,
			IBackupIdentity target) {
		this.backupManager = backupManager;
		this.manifestPath = manifestPath;
		this.source = source;
		this.target = target;
	}

	public TargetBackupManager getBackupManager() {
		return backupManager;
	}

	public String getManifestPath() {
		return manifestPath;
	}

	public IBackupIdentity getSource() {
		return source;
	}

	public IBackupIdentity getTarget() {
		return target;
	}
}
