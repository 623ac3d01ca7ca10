package com.renrilin.backup;

import com.renrilin.backup.event.backup.BackupCompletedEvent;
import com.renrilin.backup.event.query.AllVersionsEvent;
import com.renrilin.backup.event.query.ChildrenFileVersionsEvent;
import com.renrilin.backup.event.query.FileContentsEvent;
import com.renrilin.backup.event.query.SearchFileVersionsEvent;
import com.renrilin.backup.event.restore.RestoreStoppedEvent;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceManager;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.direct.DirectMessageProvider;
import com.renrilin.os.VolumeWatcher;
import com.renrilin.utils.ByteArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The engine as the tests drive it until BackupController is in the build: this computer (guid 1)
 * backs up to a local folder, a child destination (guid 2) whose BackupSource lives in the same
 * manager, joined through a DirectMessageProvider pair as BackupController.connectDirectTarget does.
 */
public class DirectBackupManager extends BackupManager {

	public static final long SELF = 1L;

	public static final long CHILD = 2L;

	final List<BackupCompletedEvent> completed = new ArrayList<BackupCompletedEvent>();

	final List<RestoreStoppedEvent> restores = new ArrayList<RestoreStoppedEvent>();

	public DirectBackupManager(BackupConfig config) {
		super(new BackupManagerContext(new DirectMessageProvider(), new Identity(SELF, false, null, null), config,
				new ArchiveMaintenanceManager(), new VolumeWatcher()));
	}

	/** A computer, or the local folder destination (a child of this computer). */
	public static class Identity implements IBackupIdentity {
		private final long guid;
		private final boolean child;
		private final Long parentGuid;
		private String manifestPath;

		public Identity(long guid, boolean child, Long parentGuid, String manifestPath) {
			this.guid = guid;
			this.child = child;
			this.parentGuid = parentGuid;
			this.manifestPath = manifestPath;
		}

		public long getGuid() { return guid; }
		public int getUserId() { return 7; }
		public boolean isChild() { return child; }
		public Long getParentGuid() { return parentGuid; }
		public boolean isTarget() { return child; }
		public boolean isCpc() { return false; }
		public boolean isHosted() { return false; }
		public long getResumeTime() { return 0; }
		public String getManifestPath() { return manifestPath; }
		public void setManifestPath(String manifestPath) { this.manifestPath = manifestPath; }
	}

	/** As BackupController.connectDirectTarget. */
	public void connectDirectTarget(final BackupTarget backupTarget) throws IOException {
		final BackupSource backupSource = getBackupSource(backupTarget.getSourceId(), backupTarget.getTargetId());
		DirectMessageProvider provider = new DirectMessageProvider();
		provider.openLocalSession(new ISessionListener() {
			public void sessionCreated(Session session) {
			}
			public void sessionReady(Session session) {
				connectSource(backupSource.getSourceId(), backupSource.getTargetId(), session);
				authorizeSource(backupSource.getSourceId(), backupSource.getTargetId());
			}
			public void sessionEnded(Session session) {
				backupSource.disconnect(session);
			}
		});
		provider.openRemoteSession(new ISessionListener() {
			public void sessionCreated(Session session) {
				connectTarget(backupTarget.getSourceId(), backupTarget.getTargetId(), session);
			}
			public void sessionReady(Session session) {
				authorizeTarget(backupTarget.getSourceId(), backupTarget.getTargetId());
			}
			public void sessionEnded(Session session) {
				backupTarget.disconnect(session);
			}
		});
	}

	@Override
	public void handleEvent(BackupCompletedEvent event) {
		super.handleEvent(event);
		synchronized (completed) {
			completed.add(event);
			completed.notifyAll();
		}
	}

	@Override
	public void handleEvent(RestoreStoppedEvent event) {
		super.handleEvent(event);
		synchronized (completed) {
			restores.add(event);
			completed.notifyAll();
		}
	}

	final List<Object> queryEvents = new ArrayList<Object>();

	public void handleEvent(ChildrenFileVersionsEvent event) {
		queryResult(event);
	}

	public void handleEvent(AllVersionsEvent event) {
		queryResult(event);
	}

	public void handleEvent(SearchFileVersionsEvent event) {
		queryResult(event);
	}

	public void handleEvent(FileContentsEvent event) {
		queryResult(event);
	}

	private void queryResult(Object event) {
		synchronized (completed) {
			queryEvents.add(event);
			completed.notifyAll();
		}
	}

	/** Waits for the next query result. */
	Object nextQueryResult(long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (completed) {
			while (queryEvents.isEmpty() && System.currentTimeMillis() < end)
				completed.wait(100);
			return queryEvents.isEmpty() ? null : queryEvents.remove(0);
		}
	}

	/** Waits until that many restores stopped. */
	void waitForRestores(int n, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (completed) {
			while (restores.size() < n && System.currentTimeMillis() < end)
				completed.wait(100);
		}
	}

	/** Waits until that many backups completed. */
	public void waitForCompleted(int n, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (completed) {
			while (completed.size() < n && System.currentTimeMillis() < end)
				completed.wait(100);
		}
	}

	@Override
	public long calculateNextBackupTimestamp(boolean isOnce) {
		return System.currentTimeMillis();
	}

	@Override
	public BackupSourceIdentityProperties getBackupSourceIdentityProperties(long targetGuid) {
		return new BackupSourceIdentityProperties("me", "me@127.0.0.1", null, 0, 0, null, SELF, targetGuid,
				SecurityKeyType.AccountPassword, getPrivateKey().getChecksum(), null);
	}

	@Override
	public ByteArray getPrivateKey(BackupEntity backupEntity) {
		return getPrivateKey();
	}

	@Override
	public boolean isBeingMoved(BackupSource backupSource) {
		return false;
	}

	@Override
	public void performBackupEntityCheck() {
	}
}
