/*
 * Gathers the five collaborators a backup manager is built from into one object, set once in the
 * constructor and read back through getters. The fields are final, so a manager that needs other
 * collaborators must be given a new context.
 */
package com.renrilin.backup;

import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceManager;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.os.VolumeWatcher;

/**
 * What a backup manager is built from: the message provider, this computer, the backup settings,
 * the archive maintenance manager and the volume watcher.
 */
public class BackupManagerContext {

	private final IMessageProvider messageProvider;
	private final IBackupIdentity self;
	private final BackupConfig config;
	private final ArchiveMaintenanceManager maintenanceManager;
	private final VolumeWatcher volumeWatcher;

	/**
	 * Arguments are stored exactly as given, without checks, so a null passed here is what the
	 * matching getter returns later.
	 */
	public BackupManagerContext(IMessageProvider messageProvider, IBackupIdentity self, BackupConfig config,
			ArchiveMaintenanceManager maintenanceManager, VolumeWatcher volumeWatcher) {
		this.messageProvider = messageProvider;
		this.self = self;
		this.config = config;
		this.maintenanceManager = maintenanceManager;
		this.volumeWatcher = volumeWatcher;
	}

	public IMessageProvider getMessageProvider() {
		return messageProvider;
	}

	public IBackupIdentity getSelf() {
		return self;
	}

	public BackupConfig getConfig() {
		return config;
	}

	public ArchiveMaintenanceManager getMaintenanceManager() {
		return maintenanceManager;
	}

	public VolumeWatcher getVolumeWatcher() {
		return volumeWatcher;
	}
}
