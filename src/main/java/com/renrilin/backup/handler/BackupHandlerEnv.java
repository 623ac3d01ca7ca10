package com.renrilin.backup.handler;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.utils.ByteArray;

import java.util.ArrayList;
import java.util.List;

/**
 * What the handlers of one backup or restore run share: the entity (the target, or a source
 * restoring locally), its manifest, the size the
 * files are cut into, the ciphers of this computer's key, and the handlers still open (closed
 * with the environment).
 */
public class BackupHandlerEnv {

	/** Files are backed up in blocks of this many plain bytes. */
	public static final int BLOCK_SIZE = 64 * 1024;

	private final BackupEntity entity;

	private final ManifestManager manifestMgr;

	private final List<IBackupHandler> openHandlers = new ArrayList<IBackupHandler>();

	private BackupCiphers ciphers;

	public BackupHandlerEnv(BackupEntity entity, ManifestManager manifestMgr) {
		this.entity = entity;
		this.manifestMgr = manifestMgr;
	}

	public int getBlockSize() {
		return BLOCK_SIZE;
	}

	/**
	 * @return the ciphers of the key the entity's files are backed up with, null without a key
	 */
	public synchronized BackupCiphers getBackupCiphers() {
		if (ciphers == null) {
			ByteArray key = entity.getBackupManager().getPrivateKey(entity);
			if (key != null)
				ciphers = new BackupCiphers(key.array());
		}
		return ciphers;
	}

	synchronized void opened(IBackupHandler handler) {
		openHandlers.add(handler);
	}

	synchronized void closed(IBackupHandler handler) {
		openHandlers.remove(handler);
	}

	/** Closes the handlers still open. */
	public void close() {
		List<IBackupHandler> handlers;
		synchronized (this) {
			handlers = new ArrayList<IBackupHandler>(openHandlers);
			openHandlers.clear();
		}
		for (IBackupHandler handler : handlers) {
			handler.close();
		}
	}

	@Override
	public String toString() {
		return "BackupHandlerEnv[" + entity.getIdPair() + ", openHandlers=" + openHandlers.size() + "]";
	}
}
