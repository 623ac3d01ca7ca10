package com.renrilin.backup.save;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.BackupTarget;
import com.renrilin.backup.event.backup.FileBackupDoneEvent;
import com.renrilin.backup.event.backup.FileBackupRetryEvent;
import com.renrilin.backup.handler.BackupHandlerEnv;
import com.renrilin.backup.handler.BackupHandlerFactory;
import com.renrilin.backup.handler.IBackupHandler;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.BlockLookupCache;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.message.backup.BackupCompletedMessage;
import com.renrilin.backup.message.backup.BackupDataMessage;
import com.renrilin.backup.message.backup.BackupStartedMessage;
import com.renrilin.backup.message.backup.BackupStoppedMessage;
import com.renrilin.backup.message.backup.DeletedFileMessage;
import com.renrilin.backup.message.backup.FileBackupDoneMessage;
import com.renrilin.backup.message.backup.FileBackupStartedMessage;
import com.renrilin.backup.message.backup.RemovedFileMessage;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.io.path.FileId;
import com.renrilin.os.file.FileStat;
import com.renrilin.utils.Utf8;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The files to back up to one target and the thread that sends them. The scan (and the file
 * watcher) add todos; a backup run takes them in the todo set's order: an unchanged file (same
 * length and modification time as its last version in the target's cache manifest) is dropped,
 * any other is read block by block; a block the destination already holds (BlockLookupCache)
 * goes by its number only, a new one compressed and encrypted with the ciphers of this computer's
 * private key. Deleted and removed files go as such. The destination answers each file; only then
 * is the version recorded in the cache manifest and the todo dropped. A run completes when no
 * todo is left to try and no scan or file check is running.
 */
public class BackupQueue {

	private static final Logger log = Logger.getLogger(BackupQueue.class.getName());

	private static final String FILE_TODO_SET = "cpft";

	private final BackupTarget target;

	private final Object todoMonitor = new Object();

	/**
	 * Opened lazily by getFileTodoSet and set back to null by close, so any later use opens it
	 * again.
	 */
	private FileTodoSet fileTodoSet;

	/**
	 * Source files whose reading failed with an IOException, in first-failure order and without
	 * duplicates; only clearFileTodos empties it.
	 */
	private final Set<File> retryFiles = new LinkedHashSet<File>();

	/**
	 * Files sent whose answer has not come yet; the worker skips them and will not complete while
	 * any are left.
	 */
	private final Map<FileId, PendingFile> pendingFiles = new HashMap<FileId, PendingFile>();

	private boolean scanning;

	private boolean fileChecking;

	/**
	 * Thread of the current or last run, read and replaced under this.
	 */
	private Thread worker;

	/**
	 * Null while the run should go on; read once per loop by the worker and on every check of
	 * StopControl.
	 */
	private volatile BackupStopCode stopCode;

	/** Whether the last run ended by itself with nothing left to send (neither stopped nor failed). */
	private volatile boolean completedRun;

	/** When the current run began, and the source bytes it has sent since. */
	private long runStart;

	/**
	 * Source bytes of the files fully sent in this run; written by the worker thread only.
	 */
	private long bytesCompleted;

	public BackupQueue(BackupTarget target) {
		this.target = target;
	}

	// --------------------------------------------------------------------------
	// The run
	// --------------------------------------------------------------------------

	/** Starts a run unless one is running. */
	public void startBackup() {
		// A live worker with no stop asked means a run is going and nothing is done. A worker
		// still finishing a stop gets up to 2 seconds, and if it is still alive no new run starts.
		synchronized (this) {
			if (worker != null && worker.isAlive()) {
				if (stopCode == null)
					return;
				waitForWorker();
				if (worker.isAlive())
					return;
			}
			// Reset before the new thread starts so that it does not see the previous run's stop
			// code.
			stopCode = null;
			completedRun = false;
			worker = new Thread(this::run, "BackupQueue-" + target.getIdPair());
			// A daemon thread does not keep the JVM alive on its own.
			worker.setDaemon(true);
			worker.start();
		}
	}

	/** Stops the run; the file being sent is finished first. */
	public void stopBackup(BackupStopCode code) {
		synchronized (this) {
			if (worker == null || !worker.isAlive())
				return;
			// notifyAll wakes a worker waiting in wait(500) so it reads the stop code at once; the
			// join happens outside the lock.
			stopCode = code;
			notifyAll();
		}
		waitForWorker();
	}

	/**
	 * Joins for at most 2000 ms, and never on the worker itself, which would wait out the timeout
	 * for its own end. An interrupt is put back on the calling thread.
	 */
	private void waitForWorker() {
		Thread t = worker;
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public boolean isCompletedRun() {
		return completedRun;
	}

	public synchronized boolean isRunning() {
		return worker != null && worker.isAlive();
	}

	public void close() {
		stopBackup(BackupStopCode.CLOSED);
		synchronized (todoMonitor) {
			if (fileTodoSet != null) {
				fileTodoSet.close();
				fileTodoSet = null;
			}
		}
	}

	private void run() {
		boolean completed = false;
		BackupStopCode code = null;
		// One handler environment serves every file of the run and is closed in the finally block.
		BackupHandlerEnv env = new BackupHandlerEnv(target, target.getManifestMgr());
		runStart = System.currentTimeMillis();
		bytesCompleted = 0;
		target.getStats().resetRunStats();
		try {
			// answers to files of an earlier run that never came: those files are sent again
			synchronized (pendingFiles) {
				// Answers still awaited from an earlier run are forgotten. The block numbers that
				// run reserved are dropped from the lookup cache as well.
				pendingFiles.clear();
			}
			getBlockLookupCache().clearPending();
			target.backupStarted();
			target.sendMessage(new BackupStartedMessage());
			com.renrilin.utils.Throttler.ThrottlerInstance throttler = target.getThrottlerInstance();
			Set<FileId> skipped = new HashSet<FileId>();
			FileTodoIndex previous = null;
			boolean processedInPass = false;
			// stopCode is copied into code so the finally block reports the same value that ended
			// the loop.
			while ((code = stopCode) == null) {
				FileTodoIndex todo = nextTodo(previous);
				// End of a pass. If anything was processed, a new pass starts. Otherwise, while a
				// scan, a file check or an answer is outstanding, the worker waits up to 500 ms
				// and starts over; else the run is complete.
				if (todo == null) {
					if (processedInPass) {
						// todos added meanwhile may sort before the last one: look again from the start
						previous = null;
						processedInPass = false;
						continue;
					}
					// For example, with an empty set and a scan running, the worker sleeps in 500
					// ms steps until scanDone's wakeup or a stop.
					if (isWaitingForFiles()) {
						synchronized (this) {
							if (stopCode == null)
								wait(500);
						}
						previous = null;
						continue;
					}
					completed = true;
					break;
				}
				previous = todo;
				// Skipped and pending files do not count as processed, so a pass holding only
				// these ends the run once nothing else is awaited.
				if (skipped.contains(todo.getFileId()) || isPending(todo.getFileId()))
					continue;
				processedInPass = true;
				if (!backupTodo(todo, env)) {
					skipped.add(todo.getFileId());
				}
				throttler.throttle();
			}
		} catch (Throwable e) {
			// Any throwable ends the run; without a requested stop it is reported as a NORMAL
			// stop.
			log.log(Level.WARNING, msg("Exception backing up! " + e), e);
			if (code == null)
				code = BackupStopCode.NORMAL;
		} finally {
			// Per-file stats are cleared so no file shows as in progress after the run.
			completedRun = completed;
			env.close();
			target.getStats().setAnalyzingFileTodo(null);
			target.getStats().setSendingFileTodo(null);
			updateStats();
			// A failed end message is only logged, so backupCompleted or backupStopped is still
			// called on the target.
			try {
				if (completed) {
					target.sendMessage(new BackupCompletedMessage());
				} else {
					target.sendMessage(new BackupStoppedMessage(code));
				}
			} catch (Throwable e) {
				log.fine(msg("Unable to tell the destination the backup ended: " + e));
			}
			if (completed) {
				target.backupCompleted();
			} else {
				target.backupStopped(code);
			}
		}
	}

	/**
	 * The two checks take their locks one after the other, so together they are not one atomic
	 * test.
	 */
	private boolean isWaitingForFiles() {
		synchronized (todoMonitor) {
			if (scanning || fileChecking)
				return true;
		}
		synchronized (pendingFiles) {
			return !pendingFiles.isEmpty();
		}
	}

	private boolean isPending(FileId fileId) {
		synchronized (pendingFiles) {
			return pendingFiles.containsKey(fileId);
		}
	}

	private FileTodoIndex nextTodo(FileTodoIndex previous) throws IOException {
		synchronized (todoMonitor) {
			return getFileTodoSet().getNextFileTodo(previous);
		}
	}

	/**
	 * @return false if the file could not be backed up now (it stays to do, for a later run)
	 */
	private boolean backupTodo(FileTodoIndex todo, BackupHandlerEnv env) throws Exception {
		// The cases are tried in order: removed, deleted or missing, unchanged, then sent block by
		// block. Only a missing private key or an IOException returns false; other exceptions end
		// the run.
		BackupFile backupFile = todo.getBackupFile();
		// A removal leaves the cache manifest right away, without waiting for any answer from the
		// destination.
		if (todo.isRemoved()) {
			target.sendMessage(new RemovedFileMessage(backupFile.getFileId()));
			Manifest manifest = target.getManifestMgr().openManifest();
			try {
				manifest.getFileManifest().removeSecureBackupFile(backupFile.getFileId());
			} finally {
				target.getManifestMgr().closeManifest(manifest);
			}
			removeTodo(todo);
			return true;
		}
		BackupCiphers ciphers = env.getBackupCiphers();
		if (ciphers == null) {
			log.warning(msg("Private key MISSING, unable to back up " + backupFile));
			return false;
		}
		// The source path goes only as its UTF-8 bytes encrypted with the 128-bit cipher pair.
		SecureBackupFile sbf = new SecureBackupFile(backupFile.getFileId(), backupFile.getParentFileId(),
				backupFile.getFileType(), ciphers.getDefaultCipherPair128().encrypt(Utf8.getBytes(backupFile.getSourcePath())));
		File file = backupFile.getSourceFile();
		SecureFileVersion last = getLastVersion(backupFile.getFileId());
		if (todo.isDeleted() || !file.exists()) {
			if (last != null && !last.getVersion().isDeleted()) {
				long now = System.currentTimeMillis();
				Version version = new Version(now, 0, 0, null, backupFile.getFileType());
				version.deleted(now);
				SecureFileVersion sfv = new SecureFileVersion(sbf, version);
				target.sendMessage(new DeletedFileMessage(sfv));
				Manifest manifest = target.getManifestMgr().openManifest();
				try {
					manifest.getFileManifest().saveSecureBackupFileVersionData(sfv, null);
				} finally {
					target.getManifestMgr().closeManifest(manifest);
				}
			}
			removeTodo(todo);
			return true;
		}
		FileStat stat = FileStat.getFileStat(file);
		long lastModified = stat.lastModified();
		long length = stat.isDirectory() ? 0 : stat.length();
		if (last != null && !last.getVersion().isDeleted() && last.getVersion().getSourceLastModified() == lastModified
				&& last.getVersion().getSourceLength() == length) {
			// unchanged since its last version
			removeTodo(todo);
			return true;
		}
		// Every file goes through the plain file handler, checked by StopControl while it reads.
		IBackupHandler handler = BackupHandlerFactory.getHandlerInstanceById(
				com.renrilin.backup.handler.PlainFileHandler.HANDLER_ID);
		handler.init(env, new StopControl(), null);
		try {
			MD5Value checksum = null;
			int numBlocks = 0;
			BackupStats stats = target.getStats();
			FileTodo fileTodo = new FileTodo(backupFile, length);
			// Folders skip both passes: no checksum and zero blocks.
			if (!backupFile.isDirectory()) {
				// first pass: the file's checksum and its number of blocks
				stats.setAnalyzingFileTodo(fileTodo);
				// First pass reads the whole file to get its MD5 and block count. length becomes
				// the bytes actually read, so a file grown since the stat records what was read.
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				handler.initBackupFile(file);
				byte[] block;
				long numBytes = 0;
				long start = System.currentTimeMillis();
				while ((block = handler.readBlock()) != null) {
					md5.update(block);
					numBytes += block.length;
					numBlocks++;
					fileTodo.addBytesAnalyzed(block.length);
				}
				handler.close();
				// Reading time is recorded in the first of the four duration slots.
				stats.addDurations(System.currentTimeMillis() - start, 0, 0, 0);
				fileTodo.setDoneAnalyzing();
				checksum = new MD5Value(md5.digest());
				length = numBytes;
			}
			Version version = new Version(System.currentTimeMillis(), lastModified, length, checksum,
					backupFile.getFileType());
			SecureFileVersion sfv = new SecureFileVersion(sbf, version);
			BlockLookupCache cache = getBlockLookupCache();
			// The file is registered as pending before any message about it goes out, so that any
			// answer finds it.
			PendingFile pending = new PendingFile(todo, sfv, handler.getHandlerId(), numBlocks);
			synchronized (pendingFiles) {
				pendingFiles.put(backupFile.getFileId(), pending);
			}
			stats.setSendingFileTodo(fileTodo);
			target.sendMessage(new FileBackupStartedMessage(sfv, handler.getHandlerId(), numBlocks));
			// Second pass reads exactly numBlocks blocks; if the file shrank meanwhile, the
			// missing blocks are empty.
			if (numBlocks > 0) {
				long bytesSent = 0;
				handler.init(env, new StopControl(), null);
				handler.initBackupFile(file);
				for (int i = 0; i < numBlocks; i++) {
					long t0 = System.currentTimeMillis();
					byte[] block = handler.readBlock();
					if (block == null)
						block = new byte[0]; // the file got shorter; its checksum will not match
					long t1 = System.currentTimeMillis();
					MD5Value blockChecksum = new MD5Value(md5(block));
					// A non-negative number means the destination holds a block with this
					// checksum, so only the number is sent. Otherwise a number is reserved, and
					// the block is compressed, then encrypted.
					long blockNumber = cache.getBlockNumber(blockChecksum);
					long t2 = System.currentTimeMillis();
					long t3 = t2;
					BackupData data;
					if (blockNumber >= 0) {
						data = new BackupData(blockNumber, null);
					} else {
						blockNumber = cache.addPendingBlock(blockChecksum);
						byte[] compressed = handler.compress(block);
						t3 = System.currentTimeMillis();
						data = new BackupData(blockNumber, handler.encrypt(compressed));
						// Remembered so the reserved number can be confirmed as stored once the
						// destination accepts the file.
						pending.newBlocks.put(blockNumber, blockChecksum);
					}
					// Slots: reading, checksum and lookup, compression, then encryption. For a
					// held block, compression is 0 and encryption is nearly 0.
					stats.addDurations(t1 - t0, t2 - t1, t3 - t2, System.currentTimeMillis() - t3);
					pending.blockNumbers[i] = blockNumber;
					target.sendMessage(new BackupDataMessage(data));
					fileTodo.addBytesSent(block.length);
					bytesSent += block.length;
					stats.setNumTodoBytesDone(bytesSent);
					// Paced by the stored bytes sent, which are 0 for a block the destination
					// already holds.
					limitSendRate(data.getLength());
				}
			}
			target.sendMessage(new FileBackupDoneMessage(sfv));
			fileTodo.setDoneSending();
			stats.setNumTodoBytesDone(0);
			// Rate in bytes per second: for example, 5,000,000 bytes completed 2,000 ms after the
			// run began gives 2,500,000.
			bytesCompleted += length;
			long elapsed = System.currentTimeMillis() - runStart;
			if (elapsed > 0)
				stats.setCompletedRateInBytesPerSec(bytesCompleted * 1000.0 / elapsed);
			return true;
		} catch (IOException e) {
			log.log(Level.WARNING, msg("Unable to back up " + file + ", " + e), e);
			synchronized (pendingFiles) {
				pendingFiles.remove(backupFile.getFileId());
			}
			retry(backupFile);
			return false;
		} finally {
			// The handler is closed on every way out.
			handler.close();
		}
	}

	/**
	 * The destination's answer to a file sent: the version is recorded in the cache manifest with
	 * its blocks and the todo dropped; a refused file stays to do and the target is validated
	 * again, since the cache no longer matches the archive.
	 */
	public void fileBackupResult(SecureFileVersion sfv, boolean ok) {
		// Removing the entry first means a second answer for the same file is only logged.
		PendingFile pending;
		synchronized (pendingFiles) {
			pending = pendingFiles.remove(sfv.getFileId());
		}
		if (pending == null) {
			log.warning(msg("Backup result for a file not sent: " + sfv));
			return;
		}
		try {
			if (ok) {
				Manifest manifest = target.getManifestMgr().openManifest();
				try {
					// Each block reserved for this file is confirmed as stored before the version
					// and its block list are saved.
					BlockLookupCache cache = manifest.getBlockLookupCache();
					for (Map.Entry<Long, MD5Value> block : pending.newBlocks.entrySet()) {
						cache.blockStored(block.getKey(), block.getValue());
					}
					FileManifest fm = manifest.getFileManifest();
					fm.saveSecureBackupFileVersionData(sfv,
							new VersionData(sfv.getVersion(), pending.handlerId, -1, pending.blockNumbers));
				} finally {
					target.getManifestMgr().closeManifest(manifest);
				}
				removeTodo(pending.todo);
				target.getStats().setNumFilesBackedUp(target.getStats().getNumFilesBackedUp() + 1);
				FileVersion fileVersion = sfv.toFileVersion(getCipher128());
				target.sendEvent(new FileBackupDoneEvent(target, fileVersion));
			} else {
				log.warning(msg("Destination refused " + sfv + ", validating again"));
				BlockLookupCache cache = getBlockLookupCache();
				cache.clearPending();
				target.setValidationNeeded(true);
			}
		} catch (IOException | CryptoException e) {
			// A failure here is only logged, after the pending entry was already removed.
			log.log(Level.WARNING, msg("Exception recording backed up file " + sfv + ", " + e), e);
		}
	}

	/**
	 * Builds a new environment on each call to reach the private key's 128-bit cipher; throws if
	 * no key is present.
	 */
	private com.renrilin.crypto.Blowfish128 getCipher128() throws IOException {
		BackupHandlerEnv env = new BackupHandlerEnv(target, target.getManifestMgr());
		BackupCiphers ciphers = env.getBackupCiphers();
		if (ciphers == null)
			throw new IOException("No private key");
		return (com.renrilin.crypto.Blowfish128) ciphers.getDefaultCipherPair128();
	}

	/**
	 * Opens and closes the cache manifest on each call; an uninitialized manifest is an
	 * IOException, not a null version.
	 */
	private SecureFileVersion getLastVersion(FileId fileId) throws IOException {
		Manifest manifest = target.getManifestMgr().openManifest();
		if (manifest == null)
			throw new IOException("Cache manifest not initialized; " + target.getIdPair());
		try {
			return manifest.getFileManifest().getSecureBackupFileVersion(fileId);
		} finally {
			target.getManifestMgr().closeManifest(manifest);
		}
	}

	/**
	 * Opens the manifest only to reach its block lookup cache, with the same error on an
	 * uninitialized manifest.
	 */
	private BlockLookupCache getBlockLookupCache() throws IOException {
		Manifest manifest = target.getManifestMgr().openManifest();
		if (manifest == null)
			throw new IOException("Cache manifest not initialized; " + target.getIdPair());
		try {
			return manifest.getBlockLookupCache();
		} finally {
			target.getManifestMgr().closeManifest(manifest);
		}
	}

	/**
	 * MD5 of one block, the key used to look blocks up in the cache.
	 */
	private static byte[] md5(byte[] bytes) throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("MD5").digest(bytes);
	}

	/**
	 * Start of the current 10-second pacing window and the stored bytes sent in it; used only by
	 * the worker thread.
	 */
	private long rateWindowStart;

	private long rateWindowBytes;

	/** Sleeps as long as the bytes sent since the window began exceed the manager's send-rate limit. */
	private void limitSendRate(int numBytes) throws InterruptedException {
		int limit = target.getBackupManager().getSendRateLimit();
		long now = System.currentTimeMillis();
		if (limit <= 0 || now - rateWindowStart > 10000) {
			rateWindowStart = now;
			rateWindowBytes = 0;
		}
		rateWindowBytes += numBytes;
		if (limit > 0) {
			long due = rateWindowStart + rateWindowBytes * 1000L / limit;
			if (due > now)
				Thread.sleep(due - now);
		}
	}

	/**
	 * The retry event lets listeners learn which file failed.
	 */
	private void retry(BackupFile backupFile) {
		synchronized (retryFiles) {
			retryFiles.add(backupFile.getSourceFile());
		}
		target.sendEvent(new FileBackupRetryEvent(target, backupFile));
	}

	/** Stops reading a file once the run is asked to stop. */
	private class StopControl implements Control {
		public void check() throws ControlException {
			if (stopCode != null)
				throw new ControlException();
		}
	}

	private static class PendingFile {

		private final FileTodoIndex todo;

		private final short handlerId;

		private final long[] blockNumbers;

		private final Map<Long, MD5Value> newBlocks = new HashMap<Long, MD5Value>();

		PendingFile(FileTodoIndex todo, SecureFileVersion sfv, short handlerId, int numBlocks) {
			this.todo = todo;
			this.handlerId = handlerId;
			this.blockNumbers = new long[numBlocks];
		}
	}

	// --------------------------------------------------------------------------
	// Todos
	// --------------------------------------------------------------------------

	private FileTodoSet getFileTodoSet() throws IOException {
		// Creates the manifest folder if needed and opens the set on first use.
		synchronized (todoMonitor) {
			if (fileTodoSet == null) {
				String path = target.getManifestMgr().getManifestPath(FILE_TODO_SET);
				File parent = new File(path).getParentFile();
				if (parent != null)
					parent.mkdirs();
				FileTodoSet set = new FileTodoSet(path);
				set.open();
				fileTodoSet = set;
			}
			return fileTodoSet;
		}
	}

	private void removeTodo(FileTodoIndex todo) throws IOException {
		synchronized (todoMonitor) {
			FileTodoIndex current = getFileTodoSet().getFileTodoIndex(todo.getFileId());
			// a todo replaced meanwhile (the file changed again) stays
			if (current != null && current.getSourceLength() == todo.getSourceLength()
					&& current.getSourceLastMod() == todo.getSourceLastMod()
					&& current.isDeleted() == todo.isDeleted() && current.isRemoved() == todo.isRemoved()) {
				getFileTodoSet().removeFileTodoIndex(todo.getFileId());
			}
		}
		updateStats();
	}

	private FileTodoIndex addTodo(FileTodoIndex todo) throws IOException {
		FileTodoIndex existing;
		synchronized (todoMonitor) {
			existing = getFileTodoSet().addFileTodoIndex(todo);
		}
		updateStats();
		return existing;
	}

	/**
	 * Counts are read under the lock and published to the stats outside it; nothing is published
	 * before the set is opened.
	 */
	private void updateStats() {
		int numTodos;
		long numBytes;
		synchronized (todoMonitor) {
			if (fileTodoSet == null)
				return;
			numTodos = fileTodoSet.getNumTodos();
			numBytes = fileTodoSet.getNumSourceBytes();
		}
		BackupStats stats = target.getStats();
		stats.setNumRemainingFilesToBackup(numTodos);
		stats.setNumRemainingSourceBytes(numBytes);
	}

	/**
	 * A file found by the scan or the file watcher; one unchanged since its last version is left
	 * out.
	 */
	public void addFile(BackupFile backupFile, FileStat fileStat, boolean topLevel) throws IOException {
		// A top-level path has its parent folders added first, root first.
		if (topLevel)
			addParentFolders(fileStat.getFile());
		long length = fileStat.isDirectory() ? 0 : fileStat.length();
		// The last version is looked up only if the manifest is initialized; otherwise the file
		// counts as new.
		SecureFileVersion last = target.getManifestMgr().isInitializedWithoutConfirming()
				? getLastVersion(backupFile.getFileId()) : null;
		if (last != null && !last.getVersion().isDeleted()
				&& last.getVersion().getSourceLastModified() == fileStat.lastModified()
				&& last.getVersion().getSourceLength() == length) {
			return;
		}
		addTodo(FileTodoIndex.newIndex(backupFile, last == null, length, fileStat.lastModified()));
	}

	/**
	 * The folders above a selected path, root first, go like any folder: the archive is browsed
	 * from the top (the children of FileId.ROOT_ID).
	 */
	private void addParentFolders(File file) throws IOException {
		// Recursion reaches the root before any folder is added. Each parent is added with
		// topLevel false, so addFile does not recurse again, and an unchanged parent is dropped by
		// the same check.
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent == null)
			return;
		addParentFolders(parent);
		FileStat parentStat = FileStat.getFileStat(parent);
		addFile(new BackupFile(FileId.getFileId(parentStat.getSafePath()), FileId.getParentFileId(parent), parentStat), parentStat, false);
	}

	/**
	 * @return true if the file's deletion was added to do (false if it was to do already)
	 */
	public boolean addDeletedFileTodoIndex(BackupFile backupFile, Version version) throws IOException {
		// A version already deleted needs no further deletion.
		if (version.isDeleted())
			return false;
		FileTodoIndex todo = new FileTodoIndex(backupFile, false, true, false, 0, version.getSourceLastModified());
		return addTodo(todo) != todo;
	}

	/** The file is to leave the archive altogether (e.g. now excluded). */
	public void addRemovedFileTodoIndex(BackupFile backupFile) throws IOException {
		addTodo(new FileTodoIndex(backupFile, false, true, true, 0, 0));
	}

	/** A file or folder vanished: it and everything below it in the cache manifest become deleted. */
	public void addDeletedTree(FileId fileId) throws IOException, CryptoException {
		Manifest manifest = target.getManifestMgr().openManifest();
		if (manifest == null)
			return;
		List<BackupFile> deleted = new ArrayList<BackupFile>();
		List<Version> versions = new ArrayList<Version>();
		try {
			FileManifest fm = manifest.getFileManifest();
			com.renrilin.crypto.Blowfish128 cipher = getCipher128();
			List<FileId> ids = new ArrayList<FileId>();
			ids.add(fileId);
			for (int i = 0; i < ids.size(); i++) {
				SecureFileVersion sfv = fm.getSecureBackupFileVersion(ids.get(i));
				if (sfv == null)
					continue;
				deleted.add(sfv.getBackupFile().toBackupFile(cipher));
				versions.add(sfv.getVersion());
				if (sfv.isDirectory())
					ids.addAll(fm.getChildrenFileIds(ids.get(i)));
			}
		} finally {
			target.getManifestMgr().closeManifest(manifest);
		}
		for (int i = 0; i < deleted.size(); i++) {
			addDeletedFileTodoIndex(deleted.get(i), versions.get(i));
		}
	}

	/**
	 * The copied set is followed by the folders above each selected top-level path.
	 */
	public void copyFileTodoSet(FileTodoSet anotherFileTodoSet) throws IOException {
		synchronized (todoMonitor) {
			getFileTodoSet().copyFromAnother(anotherFileTodoSet);
		}
		// the scan's set holds no folders above the selected paths
		for (com.renrilin.io.path.Path path : target.getBackupManager().getConfig().backupPaths.pathSet.getValue().getTopLevelPaths())
			addParentFolders(new File(path.getSafePath()));
		updateStats();
	}

	public void clearFileTodos() {
		try {
			synchronized (todoMonitor) {
				getFileTodoSet().clear();
			}
		} catch (IOException e) {
			log.log(Level.WARNING, msg("Exception clearing file todos " + e), e);
		}
		synchronized (retryFiles) {
			retryFiles.clear();
		}
		updateStats();
	}

	/** @return the files that could not be backed up in this run */
	public Collection<File> getRetryFiles() {
		synchronized (retryFiles) {
			return new ArrayList<File>(retryFiles);
		}
	}

	public void scanStarted() {
		synchronized (todoMonitor) {
			scanning = true;
		}
		target.getStats().setScanning(true);
	}

	/**
	 * The flag is cleared before the set is committed and the worker woken, so a worker ending a
	 * pass sees that the scan is over.
	 */
	public void scanDone(int numFiles, long numBytes) {
		synchronized (todoMonitor) {
			scanning = false;
		}
		BackupStats stats = target.getStats();
		stats.setScanning(false);
		stats.setNumFilesScanned(numFiles);
		stats.setNumBytesScanned(numBytes);
		try {
			synchronized (todoMonitor) {
				getFileTodoSet().commit();
			}
		} catch (IOException e) {
			log.log(Level.WARNING, msg("Exception committing file todos " + e), e);
		}
		updateStats();
		wakeup();
	}

	public void fileCheckStarted() {
		synchronized (todoMonitor) {
			fileChecking = true;
		}
	}

	/**
	 * Wakes a worker waiting for the file check to finish.
	 */
	public void fileCheckDone() {
		synchronized (todoMonitor) {
			fileChecking = false;
		}
		updateStats();
		wakeup();
	}

	/**
	 * Wakes the worker from its wait(500) on this.
	 */
	private synchronized void wakeup() {
		notifyAll();
	}

	/**
	 * Tags every log line with the target's id pair.
	 */
	private String msg(String msg) {
		return "BQ:: " + msg + "; " + target.getIdPair();
	}

	@Override
	public String toString() {
		return "BackupQueue[running=" + isRunning() + ", scanning=" + scanning + ", fileChecking=" + fileChecking
				+ ", stopCode=" + stopCode + ", pending=" + pendingFiles.size() + ", retries=" + retryFiles.size() + "]";
	}
}
