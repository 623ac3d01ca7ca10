/*
 * Dispatches each message a target's destination sends to the matching call on the target, one
 * overload per message type. Most messages map straight onto a target method. File backup results
 * go to the target's backup queue, and query results are wrapped in events that carry the query
 * data sent back with them. Restore messages go to the target's restore calls for start, data and
 * stop.
 */
package com.renrilin.backup.message;

import com.renrilin.backup.BackupTarget;
import com.renrilin.backup.event.query.AllVersionsEvent;
import com.renrilin.backup.event.query.ChildrenFileVersionsEvent;
import com.renrilin.backup.event.query.FileContentsEvent;
import com.renrilin.backup.event.query.SearchFileVersionsEvent;
import com.renrilin.backup.message.backup.BackupStatsMessage;
import com.renrilin.backup.message.backup.FileBackupResultMessage;
import com.renrilin.backup.message.backup.OutOfSpaceMessage;
import com.renrilin.backup.message.manifest.ArchiveMaintenanceStatsMessage;
import com.renrilin.backup.message.manifest.ClearManifestResultMessage;
import com.renrilin.backup.message.manifest.RelatedPathsMessage;
import com.renrilin.backup.message.manifest.ValidateManifestResultMessage;
import com.renrilin.backup.message.query.AllVersionsResultMessage;
import com.renrilin.backup.message.query.ChildrenFileVersionsResultMessage;
import com.renrilin.backup.message.query.FileContentsResultMessage;
import com.renrilin.backup.message.query.SearchFileVersionsResultMessage;
import com.renrilin.backup.message.restore.FileRestoreStartedMessage;
import com.renrilin.backup.message.restore.RestoreBackupDataMessage;
import com.renrilin.backup.message.restore.RestoreStartedMessage;
import com.renrilin.backup.message.restore.RestoreStoppedMessage;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Receives what a target's destination sends it (messages of IBackupTargetMessage) and hands each
 * to the target: validation and clear results, readiness, space and maintenance state, the
 * destination's stats, the answers to the files backed up, restore data and query results.
 */
public class BackupTargetMessageReceiver {

	private static final Logger log = Logger.getLogger(BackupTargetMessageReceiver.class.getName());

	private final BackupTarget target;

	public BackupTargetMessageReceiver(BackupTarget target) {
		this.target = target;
	}

	/**
	 * Lets receiveMessage skip building the log text unless FINER logging is enabled.
	 */
	private boolean finer() {
		return log.isLoggable(Level.FINER);
	}

	public void receiveMessage(ValidateManifestResultMessage msg) {
		// Every validation flag, the destination's last block number, the sync timestamp and the
		// replace and cancel flags are passed through unchanged.
		target.validateManifestResult(msg.isTxValid(), msg.isBmfValid(), msg.isPropsValid(), msg.isPathsValid(),
				msg.getServerLastBlockNum(), msg.getSyncTimestamp(), msg.isReplace(), msg.isCancelValidating());
	}

	public void receiveMessage(ClearManifestResultMessage msg) {
		target.clearManifestResult(msg.isOk());
	}

	public void receiveMessage(BackupReadyMessage msg) {
		target.backupReady(msg.getNotReadyCode());
	}

	public void receiveMessage(BackupNotReadyMessage msg) {
		target.backupNotReady(msg.getNotReadyCode());
	}

	public void receiveMessage(OutOfSpaceMessage msg) {
		target.setOutOfSpace(msg.getOutOfSpaceStats());
	}

	public void receiveMessage(ArchiveMaintenanceStatsMessage msg) {
		target.setArchiveMaintenanceStats(msg.getStats());
	}

	public void receiveMessage(BackupStatsMessage msg) {
		target.setRemoteBackupStats(msg.getBackupStats());
	}

	public void receiveMessage(FileBackupResultMessage msg) {
		if (finer())
			log.finer("FileBackupResult: ok=" + msg.isOk() + ", " + msg.getFileVersion());
		// The result goes to the backup queue rather than to the target itself, marking that file
		// version as ok or not.
		target.getBackupQueue().fileBackupResult(msg.getFileVersion(), msg.isOk());
	}

	public void receiveMessage(RelatedPathsMessage msg) {
		// The data comes in parts; the done flag tells the target whether this is the last part
		// for the source.
		target.buildRelatedPathsFile(msg.getSourceId(), msg.getData(), msg.isDone());
	}

	// restore

	public void receiveMessage(RestoreStartedMessage msg) {
		target.restoreStarted();
	}

	public void receiveMessage(FileRestoreStartedMessage msg) {
		// Gives the target what it needs before the file's data arrives: the version, the handler
		// id, the number of blocks and the restore metadata.
		target.fileRestoreStarted(msg.getFileVersion(), msg.getHandlerId(), msg.getNumBlocks(),
				msg.getRestoreMetadata());
	}

	public void receiveMessage(RestoreBackupDataMessage msg) {
		target.restoreBackupData(msg.getBackupData());
	}

	public void receiveMessage(RestoreStoppedMessage msg) {
		// Passes on whether the restore completed or ended in error, with its session timestamp.
		target.restoreStopped(msg.isCompleted(), msg.isError(), msg.getSessionTimestamp());
	}

	// query results

	public void receiveMessage(ChildrenFileVersionsResultMessage msg) {
		// Query results are not handled here; each becomes an event on the target, with the query
		// data returned alongside the result.
		target.sendEvent(new ChildrenFileVersionsEvent(target, msg.getBackupQueryData(), msg.getFileVersionSet()));
	}

	public void receiveMessage(AllVersionsResultMessage msg) {
		target.sendEvent(new AllVersionsEvent(target, msg.getBackupQueryData(), msg.getVersionSet()));
	}

	public void receiveMessage(SearchFileVersionsResultMessage msg) {
		target.sendEvent(new SearchFileVersionsEvent(target, msg.getBackupQueryData(), msg.getFileVersionSet()));
	}

	public void receiveMessage(FileContentsResultMessage msg) {
		target.sendEvent(new FileContentsEvent(target, msg.getBackupQueryData(), msg.getFileContents()));
	}
}
