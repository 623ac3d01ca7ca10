package com.renrilin.backup.manifest;

import com.renrilin.bplusj.BplusTreeIndexFile;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CompressionIOException;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFile;
import com.renrilin.io.FileLockException;
import com.renrilin.io.IDataFile;
import com.renrilin.io.IOIterator;
import com.renrilin.io.ProgressControl;
import com.renrilin.io.path.FileId;
import com.renrilin.os.file.FileStat;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.SizedMap;
import com.renrilin.utils.Stopwatch;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * File Manifest File (FMF)
 * <p/>
 * COLUMNS: [<i>position</i> & <i>size</i>] <i>name</i>: <i>description</i>
 * [<i>0 & 16</i>] <i>fileId</i> :  MD5 value which represents this backup file.
 * [<i>16 & 16</i>] <i>parentFileId</i> :  MD5 value which represents the parent of this backup file.
 * [<i>32 & 1</i>] <i>type</i> : The file type.
 * [<i>33 & 41</i>] <i>currentVersion</i> :  Current Version for this backup file.
 * [<i>74 & 8</i>] <i>fileHistoryDataPosition</i> :  The history data file position
 * [<i>82 & 4</i>] <i>fileHistoryDataLen</i> :  The history data record length
 * [<i>86 & 2</i>] <i>pathLen</i> :  The length of <code>encPath</code>.
 * [<i>88 & pathLen</i>] <i>encPath</i> := The encrypted path for this file.
 * <p/>
 */
public class FileManifest extends DataFile {
	/**
	 * Inclusive bounds checked by validateFixedPortion on every read. The timestamp bounds are
	 * also checked in writeEntry.
	 */
	public interface ValidFields {
		long MIN_BACKUP_TIMESTAMP = 315554400000L; // Jan 1, 1980
		long MAX_TIMESTAMP = 7258140000000L; // Jan 1, 2200

		long MAX_SOURCE_LEN = 1125899906842624L; // 1024 TB

		long MAX_FH_POS = 10995116277760L; // 10 TB

		int MAX_FH_LEN = 250 * 1024 * 1024; // 250MB

		// max value for signed short is 32767
		short MAX_ENC_PATH_LEN = 32767;
	}

	public interface IFileManifestHandler {
		void fileManifestCleared();

		void fileManifestEntryRemoved(final FileId fileId);

		void fileManifestCorrupted();
	}

	private static final Logger log = Logger.getLogger(FileManifest.class.getName());

	private static final int NO_FILE_HISTORY_POS = -1;

	private static final int PARENT_CHILD_INDEX_KEY_LEN = 32;

	private static final FileId REMOVED_FILE_ID;

	private static final FileId FIRST_FILE_ID;

	private static final String CSV_EXT = ".csv";

	public static final String INDEX_EXT = "x";

	public static final String PARENT_CHILD_EXT = "p";

	public static final String STATS_EXT = "s";

	private static final String TMP_COMPACT_EXT = ".compacttmp";

	private static final String SAVE_COMPACT_EXT = ".compactsave";

	private static final int FILE_ID_SIZE = 16;

	private static final int PARENT_FILE_ID_SIZE = 16;

	private static final int TYPE_SIZE = 1;

	private static final int VERSION_SIZE = 41;

	// long
	private static final int FH_DATA_POS_SIZE = 8;

	// int
	private static final int FH_DATA_LEN_SIZE = 4;

	// short
	private static final int PATH_LEN_SIZE = 2;

	/**
	 * 16 + 16 + 1 + 41 + 8 + 4 + 2 = 88, and PATH_POS equals it. A record with a 100-byte path
	 * takes 188 bytes.
	 */
	public static final int FIXED_PORTION_SIZE = FILE_ID_SIZE + PARENT_FILE_ID_SIZE + TYPE_SIZE + VERSION_SIZE +
			FH_DATA_POS_SIZE + FH_DATA_LEN_SIZE
			+ PATH_LEN_SIZE;

	private static final int FILE_ID_POS = 0;

	private static final int PARENT_FILE_ID_POS = FILE_ID_POS + FILE_ID_SIZE;

	private static final int TYPE_POS = PARENT_FILE_ID_POS + PARENT_FILE_ID_SIZE;

	private static final int LATEST_VERSION_POS = TYPE_POS + TYPE_SIZE;

	/**
	 * Offset 74: history position (8 bytes), then length (4 bytes) at 82, path length at 86.
	 */
	public static final int FH_DATA_POS_POS = LATEST_VERSION_POS + VERSION_SIZE;

	private static final int FH_DATA_LEN_POS = FH_DATA_POS_POS + FH_DATA_POS_SIZE;

	public static final int PATH_LEN_POS = FH_DATA_LEN_POS + FH_DATA_LEN_SIZE;

	public static final int PATH_POS = PATH_LEN_POS + PATH_LEN_SIZE;

	static {
		// REMOVED_FILE_ID marks duplicates. FIRST_FILE_ID has every byte set to Byte.MIN_VALUE and
		// forms the second half of each parent's marker key.
		REMOVED_FILE_ID = new FileId(MD5Value.NULL);
		byte[] bytes = new byte[FILE_ID_SIZE];
		java.util.Arrays.fill(bytes, Byte.MIN_VALUE);
		FIRST_FILE_ID = new FileId(bytes);
	}

	//--- Instance vars ---

	private final FMFStatsFile statsFile;

	private final DataFile historyDataFile;

	private final BplusTreeIndexFile fileIdIndex;

	private final BplusTreeIndexFile parentChildIndex;

	private boolean reindex;

	// like System.currentTimeMillis(); used to limit how often we commit the FMF indexes
	private long lastCommitTs;

	private IFileManifestHandler handler;

	/**
	 * Grown in writeEntry for longer paths and never shrunk.
	 */
	private ByteBuffer writeBuf = ByteBuffer.allocate(2136);

	private boolean indexesDisabled;

	//----------------------------------------------------------------------
	// PUBLIC interface methods
	//----------------------------------------------------------------------

	/**
	 * Create a new file manifest file (FMF).
	 *
	 * @param fmPath Path to this file manifest file.
	 * @param hdfPath Path to the associated history data file.
	 */
	public FileManifest( final String fmPath, final String hdfPath )
			throws FileNotFoundException, IOException {
		super(fmPath);
		// SEE initStats() since it must be called after open
		this.statsFile = new FMFStatsFile(fmPath + STATS_EXT);
		this.historyDataFile = new DataFile(hdfPath);
		this.fileIdIndex = new BplusTreeIndexFile(fmPath + INDEX_EXT, FILE_ID_SIZE);
		this.parentChildIndex = new BplusTreeIndexFile(fmPath + PARENT_CHILD_EXT, PARENT_CHILD_INDEX_KEY_LEN);
	}

	public void setModifiedHandler( final IFileManifestHandler handler ) {
		this.handler = handler;
	}

	/**
	 * Does nothing when already open. initStats runs last because it may walk the records.
	 */
	public final synchronized FileManifest open() throws FileNotFoundException, FileLockException, IOException {
		if (!this.isOpen()) {
			super.open();
			statsFile.open();
			this.historyDataFile.open();
			openFileIdIndex();
			openParentChildIndex();
			initStats(false);
		}
		return this;
	}

	/**
	 * Walks all records to recompute stats when data exists but either counter is zero or less.
	 * force zeroes them first, so truncate always recomputes.
	 */
	final synchronized void initStats( final boolean force ) throws IOException {
		if (force) {
			statsFile.setStats(0, 0);
		}

		// make sure we have stats
		if (this.getDataSize() > 0) {
			FMFStats stats = statsFile.getStats();
			if (stats.numSavedFiles <= 0 || stats.numEntries <= 0) {
				calcStats();
			}
		}
	}

	/**
	 * A failure to open clears both indexes. An empty manifest that still has keys is stale and
	 * cleared. Data with no keys is rebuilt on the first lookup.
	 */
	private final void openFileIdIndex() throws IOException {
		try {
			fileIdIndex.open();
		} catch (Exception e) {
			log.warning("Exception while opening FMF.FileId index! Clearing indexes..." + this + ", " + e);
			clearIndexes();
		}
		if (this.length() == 0 && fileIdIndex.firstKey() != null) {
			log.info("File is empty but the FMF.FileId index has a key! Clearing indexes..." + this);
			clearIndexes();
		} else if (this.length() > 0 && fileIdIndex.firstKey() == null) {
			log.finer("File has length but no FMF.FileId first key, re-build indexes! " + this);
			reindex = true;
		}
	}

	private final void openParentChildIndex() throws IOException {
		try {
			this.parentChildIndex.open();
			ByteArray firstKey = this.parentChildIndex.firstKey();
			// A first key of another length means the key layout doesn't match, and it is handled
			// like an open failure.
			if (firstKey != null && firstKey.length() != PARENT_CHILD_INDEX_KEY_LEN) {
				// corrupt indexes
				throw new Exception("Corrupt parent/child map!");
			}
		} catch (Exception e) {
			log.warning("Exception while opening FMF.Parent-Child index! Clearing indexes..." + this + ", " + e);
			clearIndexes();
		}
		if (this.length() == 0 && this.parentChildIndex.firstKey() != null) {
			log.info("File is empty but the FMF.Parent-Child index has a key! Clearing indexes..." + this);
			clearIndexes();
		} else if (this.length() > 0 && this.parentChildIndex.firstKey() == null) {
			log.finer("File has length but no FMF.Parent-Child first key, re-build indexes! " + this);
			reindex = true;
		}

	}

	protected final void cleanup() {
		super.cleanup();
		historyDataFile.close();
		fileIdIndex.close();
		parentChildIndex.close();
		statsFile.close();
	}

	/**
	 * This will clear the indexes and stats.  The indexes are rebuilt as needed.
	 *
	 * @throws IOException on I/O error
	 */
	@Override
	public synchronized void truncate( final long size ) throws IOException {
		// Index positions may point past the new end, so both indexes are dropped.
		super.truncate(size);
		this.clearIndexes();
		initStats(true);
	}

	@Override
	public final synchronized void clear() throws IOException {
		super.clear();
		this.historyDataFile.clear();

		// notify handler
		if (handler != null) {
			handler.fileManifestCleared();
		}
	}

	private void corrupted() {
		// notify handler
		if (handler != null) {
			handler.fileManifestCorrupted();
		}
	}

	/**
	 * Every file's deletion is attempted before the results are combined.
	 */
	public final boolean delete() {
		boolean fileDeleted = super.delete();
		boolean historyDeleted = historyDataFile.delete();
		boolean indexesDeleted = deleteIndexes();
		boolean statsDeleted = statsFile.delete();
		return fileDeleted && historyDeleted && indexesDeleted && statsDeleted;
	}

	/**
	 * Includes the history file, so an index is only treated as stale when both files are empty.
	 */
	public long length() {
		return super.length() + historyDataFile.length();
	}

	/** Writes the indexes to disk. */
	public final synchronized void commit() {
		// Failures are logged, not thrown, and the second index is committed even if the first
		// fails.
		try {
			fileIdIndex.commit();
		} catch (IOException e) {
			FileManifestRuntimeException d = new FileManifestRuntimeException("Exception committing FileIdIndex " + e + ", " + this, e);
			log.log(Level.WARNING, d.getMessage(), d);
		}
		try {
			parentChildIndex.commit();
		} catch (IOException e) {
			FileManifestRuntimeException d = new FileManifestRuntimeException("Exception committing ParentChildIndex " + e + ", " + this, e);
			log.log(Level.WARNING, d.getMessage(), d);
		}
	}

	/** Clears the fileIdIndex and parentChildIndex indexes and sets a flag so they will be rebuilt as needed. */
	public final synchronized void clearIndexes() throws IOException {
		reindex = true;
		fileIdIndex.clear();
		parentChildIndex.clear();
	}

	private final boolean deleteIndexes() {
		return fileIdIndex.delete() && parentChildIndex.delete();
	}

	/**
	 * Clears both indexes. While disabled, nothing is indexed and all lookups miss.
	 */
	public final synchronized void disableIndexes() throws IOException {
		this.clearIndexes();
		this.indexesDisabled = true;
	}

	/**
	 * Leaves reindex set, so the next lookup rebuilds both indexes from the records.
	 */
	public final synchronized void enableIndexes() throws IOException {
		this.clearIndexes();
		this.indexesDisabled = false;
	}

	/**
	 * Associates the {@link SecureFileVersion} to this FileManifest and writes the latest version and {@link
	 * FileHistory} data.  If the backup's path already exists, it will update the existing record.
	 * <p/>
	 * For a new record, it increments the NumSavedFiles stats.
	 *
	 * @param svf The associated backup file and version.
	 * @param fileHistory The fileHistory data to save.
	 *
	 * @throws IOException
	 */
	public final synchronized void saveSecureBackupFileVersionAndFileHistory( final SecureFileVersion svf, FileHistory fileHistory ) throws IOException {
		boolean newFile = false;
		FileManifestEntry entry = getEntryFromExisting(svf);
		if (entry == null) {
			newFile = true;
			long position = getDataSize();
			entry = this.newFileManifestEntry(position, svf);
		}
		writeEntry(entry, newFile, fileHistory);
	}

	/**
	 * Appends a record with a deleted version and a -1/0 history pointer. It is not indexed and
	 * counts as an entry but not as a saved file.
	 */
	public final synchronized void saveRemovedEntry( final SecureBackupFile sbf ) throws IOException {
		long now = System.currentTimeMillis();

		// store the version with a deleted field set
		Version version = new Version(now, 0, 0, null, sbf.getFileType());
		version.deleted(now); // the deleted field gets set to the backup timestamp
		SecureFileVersion sfv = new SecureFileVersion(sbf, version);

		// create new entry
		long position = getDataSize();
		FileManifestEntry entry = this.newFileManifestEntry(position, sfv);

		// save entry, no file history
		writeEntry(entry, false, null);

		// increment total
		statsFile.adjustStats(0, 1);
	}

	/**
	 * Associates the {@link SecureFileVersion} to this FileManifest and appends the {@link VersionData}.
	 *
	 * @param svf The associated backup file and version.
	 * @param versionData VersionData to append to the associated {@link FileHistory}.
	 *
	 * @return <code>true</code> if new record, <code>false</code> otherwise.
	 * @throws IOException
	 */
	public final synchronized boolean saveSecureBackupFileVersionData( final SecureFileVersion svf, final VersionData versionData ) throws IOException {
		boolean newFile;
		FileHistory fileHistory = null;
		// check if the file has been added before
		FileManifestEntry entry = this.getEntryFromExisting(svf);
		if (entry != null) {
			newFile = false;

			// get the file history
			fileHistory = getFileHistory(entry.getFileHistoryPointer());
		} else {
			newFile = true;
			long position = getDataSize();
			entry = this.newFileManifestEntry(position, svf);
		}

		if (fileHistory == null) {
			fileHistory = new FileHistory(svf.getFileId());
		}

		VersionData vd = versionData;
		// A null versionData records a deletion, so svf's version must be deleted. The handler id
		// is taken from the last version data, or 4 when there is none.
		if (vd == null) {

			// create new deleted version data
			Version version = svf.getVersion();
			assert version.isDeleted();
			short handlerId = 4;
			VersionData previous = fileHistory.getLastVersionData();
			if (previous != null) {
				handlerId = previous.getHandlerId();
			}
			vd = fileHistory.addDeletedVersionData(version, handlerId);
		} else {
			fileHistory.addVersionData(vd);
		}

		// sanity check
		assert ByteArray.equals(svf.getVersion().toVersionBytes(), vd.toVersionBytes());
		writeEntry(entry, newFile, fileHistory);

		return newFile;
	}

	/**
	 * Update the metadataBlockNumber and sourceLastModified of this file's last version data, then persist to disk
	 * immediately.
	 *
	 * @param fileId The fileId
	 * @param metadataBlockNumber The metadataBlockNumber
	 * @param sourceLastModified The sourceLastModified
	 *
	 * @throws IOException
	 */
	public final synchronized void updateMetadata( final FileId fileId, final long metadataBlockNumber, final long sourceLastModified ) throws IOException {

		// find the entry for this path
		FileManifestEntry entry = this.getEntry(fileId);
		// Does nothing when the entry is missing or removed, or has no version data. The rewrite
		// happens in place because the path length is unchanged.
		if (entry != null) {
			// update the last version data and source lastModified, then persist
			FileHistory fileHistory = this.getFileHistory(entry.getFileHistoryPointer());
			VersionData vd = fileHistory.getLastVersionData();
			if (vd != null) {

				// update metadata for versionData
				vd.setMetadataBlockNumber(metadataBlockNumber);
				vd.setSourceLastModified(sourceLastModified);

				// update metadata for current version of entry
				Version version = entry.secureFileVersion.getVersion();
				version.setSourceLastModified(sourceLastModified);

				writeEntry(entry, false, fileHistory);
			}
		}
	}

	/**
	 * Returns the stored entry with its version replaced by svf, or null when the caller must
	 * append a new record. That happens when there is no entry, or when the path length differs:
	 * the old record is marked removed, because overwriting it would spill into the next record.
	 * It also happens when the entry is corrupt: the corrupt record stays in the file, and a later
	 * rebuild treats the appended one as the newer duplicate.
	 */
	private final FileManifestEntry getEntryFromExisting( final SecureFileVersion svf ) throws IOException {
		try {
			SecureBackupFile bf = svf.getBackupFile();
			FileId fileId = bf.getFileId();

			// let's see if the entry exists before, if so, reuse
			FileManifestEntry existingEntry = getEntry(fileId);
			if (existingEntry != null) {
				FileId efId = existingEntry.getFileId();
				if (!fileId.equals(efId)) {
					// The index points at a record holding another id, so both indexes are dropped
					// and rebuilt on the next lookup.
					this.clearIndexes();
					throw new IOException("Unexpected fileId found when writing an existing backup file!  Indexes cleared! - svf=" +
							svf + ", existingEntry=" + existingEntry + ", " + this);
				}

				// make sure pathLen is equal to what is already in the FMF for this entry
				short existingPathLen = existingEntry.getPathLen();
				short newPathLen = (short) bf.getEncPathBytes().length;
				if (existingPathLen != newPathLen) {
					log.warning("New path bytes length is different than existing!  Removing FMF entry and adding a new one " +
							svf + ", " + this);
					removeSecureBackupFile(fileId);

					// make sure fileId is not found on the next lookup
					this.commit();
					existingEntry = null; // So new entry will be added and appended below 
				} else {
					existingEntry.secureFileVersion = svf; // overwrite with passed in value
				}
			}
			return existingEntry;
		} catch (CorruptFileManifestException e) {
			log.warning("Existing entry was corrupted, returning null. " + e + ", " + svf + ", " + this);
			return null;
		}
	}

	/**
	 * Writes the record at entry.position, either as an append for a new record or as an overwrite
	 * in place. Overwriting is only sound with an unchanged path length, which
	 * getEntryFromExisting enforces. With a fileHistory, its last version must carry the entry
	 * version's timestamp. Index updates and the (1, 1) stats bump happen only when newFile is
	 * true.
	 */
	private final void writeEntry( final FileManifestEntry entry, final boolean newFile, final FileHistory fileHistory )
			throws IOException {
		SecureBackupFile backupFile = entry.secureFileVersion.getBackupFile();
		Version version = entry.secureFileVersion.getVersion();
		FileId fileId = backupFile.getFileId();
		FileHistoryPointer fhPointer = entry.fileHistoryPointer;

		if (fileHistory != null) {
			// last version timestamps should match
			Version fhLastVersion = fileHistory.getLastVersionData();
			if (version == null || fhLastVersion == null ||
					version.getTimestamp() != fhLastVersion.getTimestamp()) {
				throw new FileManifestRuntimeException("FMF-ERROR: Inconsistent last Versions! Skipping save..." +
						"entry=" + entry +
						", fhLastVersion=" + fhLastVersion);
			}

			// write/overwrite the history to disk thereby updating the fhPointer
			fhPointer = saveFileHistory(fileId, fileHistory, fhPointer);
		}

		// sanity check timestamp
		if (version.getTimestamp() < ValidFields.MIN_BACKUP_TIMESTAMP
				|| version.getTimestamp() > ValidFields.MAX_TIMESTAMP) {
			throw new FileManifestRuntimeException("FMF-ERROR: writeEntry(): INVALID version's backup timestamp! " +
					entry + "," + this);
		}

		byte[] encryptedBytes = backupFile.getEncPathBytes();

		// prevent a short overflow
		if (encryptedBytes.length > ValidFields.MAX_ENC_PATH_LEN) {
			throw new FileManifestRuntimeException("FMF-ERROR: writeEntry(): ENC PATHLEN TOO LONG! " +
					"encryptedBytes.length=" + encryptedBytes.length
					+ ", " + entry + "," + this);
		}
		// MAX_ENC_PATH_LEN is the largest short, so this cast never goes negative.
		short pathLen = (short) encryptedBytes.length;

		writeBuf.clear();
		// The record size is PATH_POS + pathLen, for example 88 + 300 = 388 bytes. The buffer
		// grows to fit and keeps the larger size.
		int lenNeeded = PATH_POS + pathLen;
		if (lenNeeded > writeBuf.capacity()) {
			// grow the buffer for long paths
			writeBuf = ByteBuffer.allocate(lenNeeded);
		}

		// fileId
		FileId parentFileId = backupFile.getParentFileId();
		assert (entry.isRemoved() || !fileId.equals(parentFileId));
		writeBuf.put(fileId.array());
		writeBuf.put(parentFileId.array());

		// type
		writeBuf.put(backupFile.getFileType());

		// put version
		version.toVersionBytes(writeBuf);

		// update fileHistoryPointer
		writeBuf.putLong(fhPointer.getFhPosition());
		writeBuf.putInt(fhPointer.getFhLength());

		// encPath len, value
		writeBuf.putShort(pathLen);
		writeBuf.put(encryptedBytes);
		// flip sets the limit to the bytes just put, so only this record is written even when the
		// buffer is larger.
		writeBuf.flip();

		super.write(writeBuf, entry.position);

		if (newFile) {
			// increment totals
			statsFile.adjustStats(1, 1);

			// add index entries
			if (!indexesDisabled) {
				buildIndexes();
				// commit FileId index and add to FileId/ParentFileId index
				boolean commit = shouldCommit();
				fileIdIndex.set(backupFile.getFileId(), entry.position, commit);

				// update parent child index
				addParentChildIndex(backupFile.getFileId(), backupFile.getParentFileId(), commit);
			}
		}
	}

	/**
	 * Create a new FileManifestEntry; very simple factory method
	 *
	 * @param position Position of new FileManifestEntry
	 * @param sfv SecureFileVersion of new FileManifestEntry
	 *
	 * @return FileManifestEntry
	 */
	private FileManifestEntry newFileManifestEntry( final long position, final SecureFileVersion sfv ) {
		return new FileManifestEntry(position, sfv, new FileHistoryPointer(sfv.getFileId()));
	}

	/**
	 * lastCommitTs starts at 0, so the first call returns true.
	 */
	private final boolean shouldCommit() {
		long now = System.currentTimeMillis();
		if (now - lastCommitTs > 2000) {
			lastCommitTs = now;
			return true;
		}
		return false;
	}

	/**
	 * Returns -1 when the id is not indexed, and always -1 while indexes are disabled, so every
	 * lookup then reports "not found". A pending rebuild runs first.
	 */
	public final synchronized long getPosition( final FileId fileId ) throws IOException {
		if (!indexesDisabled) {
			buildIndexes();
			return fileIdIndex.getPosition(fileId);
		}
		return NO_FILE_HISTORY_POS;
	}

	/**
	 * Removes the {@link SecureBackupFile} and associated {@link FileVersion} from this FileManifest. This will remove
	 * the fhPosition and fhLength which are used to determine if the file's entry is removed.
	 * <ol> <li>Call getPosition()</li> <li>Get the fixed portion of the entry at that position</li> <li>Check if the file
	 * id is correct</li> <li>If so, remove fhPosition and fhLength values (invalidating the pointers)</li> </ol>
	 *
	 * @param fileId Id of secure backup file to remove
	 *
	 * @return Whether the file was found and removed
	 * @throws IOException on I/O error
	 */
	public final synchronized boolean removeSecureBackupFile( FileId fileId ) throws IOException {

		// Only the history pointer changes. The fileId and parent-child indexes still hold the
		// record, and lookups treat it as absent through isRemoved(). numSavedFiles drops by one
		// while numEntries stays the same, since the bytes remain until compact.
		boolean removed = false;

		long position = getPosition(fileId);
		if (position > NO_FILE_HISTORY_POS) {

			// get the full entry, we're going to write it back out		
			ByteBuffer fixedBuf = getFixedByteBufferAtPosition(position);

			// check data
			FileId checkFileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
			if (fileId.equals(checkFileId)) {
				// delete it
				remove(fixedBuf, position);

				removed = true;

				// update stats
				statsFile.adjustStats(-1, 0);
			} else {
				FileManifestRuntimeException e = new FileManifestRuntimeException(
						"Unexpected fileId found when removing a backup file! - fileId=" +
								fileId + ", position=" + position +
								", foundFileId=" + checkFileId + ", " + this);
				log.log(Level.WARNING, "Exception removing backupFile! " + e, e);
			}
		}

		return removed;
	}

	/**
	 * The REMOVED_FILE_ID keeps later rebuilds from indexing this record again.
	 */
	private void removeDuplicate( final ByteBuffer fixedBuf, final long position ) throws IOException {
		// set file id to REMOVED
		fixedBuf.position(FILE_ID_POS);
		fixedBuf.put(REMOVED_FILE_ID.array());
		remove(fixedBuf, position);
	}

	/**
	 * Rewrites the whole fixed portion with history -1/0, which FixedPortion.isRemoved reads as
	 * removed. Any other changes already in fixedBuf are written along with it.
	 */
	private void remove( final ByteBuffer fixedBuf, final long position ) throws IOException {
		// set fh pos to -1 and len to zero
		fixedBuf.position(FH_DATA_POS_POS);
		fixedBuf.putLong(NO_FILE_HISTORY_POS);
		fixedBuf.position(FH_DATA_LEN_POS);
		fixedBuf.putInt(0);
		fixedBuf.rewind();
		super.write(fixedBuf, position);
	}

	public final synchronized boolean contains( FileId fileId ) throws IOException {
		FileManifestEntry entry = getEntry(fileId);
		return entry != null;
	}

	/**
	 * Returns null for a missing or removed entry, and also when the index points at a record with
	 * another id, in which case the indexes are cleared.
	 */
	public final synchronized SecureFileVersion getSecureBackupFileVersion( final FileId fileId ) throws IOException {
		long position = getPosition(fileId);
		if (position > NO_FILE_HISTORY_POS) {
			FileManifestEntry entry = getEntryAtPosition(position);
			// check for removed
			if (entry.isRemoved()) {
				return null;
			}

			SecureFileVersion sfv = entry.secureFileVersion;
			if (!sfv.getFileId().equals(fileId)) {
				this.clearIndexes();
				FileManifestRuntimeException d = new FileManifestRuntimeException("File Ids DO NOT MATCH, clearing indexes! requested=" +
						fileId + ", found= " + sfv + ", " + this);
				log.log(Level.WARNING, d.getMessage(), d);
				return null;
			}

			return sfv;
		}
		return null;
	}

	/**
	 * Returns null rather than an empty list when there are no child ids. Removed or mismatched
	 * children are dropped.
	 */
	public final synchronized List<SecureFileVersion> getChildren( final FileId fileId ) throws IOException {
		Collection<FileId> childIds = getChildrenFileIds(fileId);
		if (childIds != null && childIds.size() > 0) {
			ArrayList<SecureFileVersion> children = new ArrayList<SecureFileVersion>(childIds.size());
			for (FileId childId : childIds) {
				SecureFileVersion child = getSecureBackupFileVersion(childId);
				if (child != null) {
					children.add(child);
				}
			}
			return children;
		}
		return null;
	}

	/**
	 * Parent-child keys are 32 bytes, the parent id then the child id. Each parent also has a
	 * marker key (parent id, FIRST_FILE_ID) that nextKey starts from. Returns null when the parent
	 * has no marker. Removal never touches this index, so removed children are still listed.
	 */
	public final synchronized List<FileId> getChildrenFileIds( final FileId parentFileId ) throws IOException {
		buildIndexes();
		ByteArray key = new ByteArray(parentFileId, FIRST_FILE_ID);
		if (parentChildIndex.containsKey(key)) {
			List<FileId> children = new ArrayList<FileId>();
			while ((key = parentChildIndex.nextKey(key)) != null && key.startsWith(parentFileId)) {
				// The child id occupies bytes 16..31 of the key, and PARENT_FILE_ID_POS is 16.
				FileId childFileId = new FileId(key.subArray(PARENT_FILE_ID_POS, FILE_ID_SIZE));
				children.add(childFileId);
			}
			return children;
		}
		return null;
	}

	/**
	 * Builds a path of FileIds from the root down. Example: parent P under the root and file F
	 * give "P/F", or "P/F/" for a directory. If fileIds is given, it is cleared and filled with
	 * the parent chain starting at the nearest parent. The chain ends with the root id unless a
	 * cache hit stops the walk earlier.
	 */
	public final synchronized String getSecureComparePath( final SecureBackupFile backupFile,
														   final SizedMap<FileId, String> cache,
														   final List<FileId> fileIds )
			throws MissingParentException,
			InvalidFileIdException,
			IOException {
		buildIndexes();

		if (fileIds != null) {
			fileIds.clear();
		}

		FileId fileId = backupFile.getFileId();
		FileId parentFileId = backupFile.getParentFileId();

		String parentPath =
				getSecureComparePath(fileId, parentFileId, backupFile.getFileType(), cache, fileIds);

		String comparePath = parentPath + fileId;
		if (backupFile.isDirectory()) {
			comparePath += "/";
		}


		return comparePath;
	}

	/**
	 * Returns the prefix up to and including parentFileId plus "/", or "" for a root parent. A
	 * cache entry maps a fileId to the prefix above it.
	 */
	private String getSecureComparePath( final FileId fileId,
										 final FileId parentFileId,
										 final byte fileType,
										 final SizedMap<FileId, String> cache,
										 final List<FileId> fileIds )
			throws MissingParentException, InvalidFileIdException, IOException {
		if (fileIds != null) {
			fileIds.add(parentFileId);
		}
		String comparePath = "";
		if (!FileId.ROOT_ID.equals(parentFileId)) {
			String parentPath = cache != null ? cache.get(parentFileId) : null;
			if (parentPath == null) {
				FileId parentOfParentFileId = getParentFileId(parentFileId);
				// null here means the parent is not indexed, or its record holds a different id.
				if (parentOfParentFileId == null) {
					throw new MissingParentException(parentFileId, fileId,
							"Missing parent entry for fileId=" + fileId +
									", parentFileId=" + parentFileId +
									", fileType=" + fileType);
				} else if (parentFileId.equals(parentOfParentFileId)) {
					// don't recurse infinitely
					throw new InvalidFileIdException("Parent of parent matches parent! fileId=" +
							fileId +
							", parentFileId=" + parentFileId +
							", fileType=" + fileType +
							", parentOfParentFileId=" + parentOfParentFileId);
				}

				// parent type is 0 for file types 2 and 3, otherwise 1; only type 1 parents are cached
				byte parentType = fileType != 3 && fileType != 2 ? (byte) 1 : (byte) 0;

				parentPath = getSecureComparePath(parentFileId, parentOfParentFileId, parentType, cache, fileIds);

				if (cache != null && parentType == 1) {
					cache.put(parentFileId, parentPath);
				}

			}
			comparePath = parentPath + parentFileId + "/";
		}
		return comparePath;
	}

	/**
	 * Reads the record's two leading ids in order, fileId then parent id. Returns null when the
	 * fileId isn't indexed or the record holds a different id. Removed records still answer.
	 */
	private final FileId getParentFileId( final FileId fileId ) throws IOException {
		FileId parentFileId = null;
		long position = getPosition(fileId);
		if (position > NO_FILE_HISTORY_POS) {

			// get the bytes until the parent FileId
			ByteBuffer fixedBuf = getFixedByteBufferAtPosition(position);

			// check file id
			FileId tmpFileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
			if (tmpFileId.equals(fileId)) {
				// use the value
				parentFileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
			} else {
				log.warning("getParentFileId(): FileId does not match! " +
						"fileId=" + fileId +
						", tmpFileId=" + tmpFileId);
			}
		}
		return parentFileId;
	}

	public final synchronized FileManifestEntry getEntry( final FileId fileId ) throws IOException {
		long position = getPosition(fileId);
		if (position > NO_FILE_HISTORY_POS) {
			FileManifestEntry entry = getEntryAtPosition(position);
			return entry.isRemoved() ? null : entry;
		}
		return null;
	}

	private final FileManifestEntry getEntryAtPosition( final long position )
			throws IOException {
		FixedPortion fixedPortion = this.getFixedPortionOfBackupFileAtPosition(position);

		short pathLen = fixedPortion.encPathLen;
		byte[] encPathBytes = new byte[pathLen];

		// A zero path length yields an empty array without a read.
		if (pathLen > 0) {
			// only read it if there is an encPath
			super.get(encPathBytes, position + PATH_POS);
		}

		SecureBackupFile bf = new SecureBackupFile(fixedPortion.fileId,
				fixedPortion.parentFileId,
				fixedPortion.fileType,
				encPathBytes);
		SecureFileVersion fv = new SecureFileVersion(bf, fixedPortion.version);
		FileHistoryPointer pointer = new FileHistoryPointer(fixedPortion.fileId,
				fixedPortion.fhPosition,
				fixedPortion.fhLength);
		return new FileManifestEntry(position, fv, pointer);
	}

	private final FixedPortion getFixedPortionOfBackupFileAtPosition( final long position )
			throws CorruptFileManifestException, IOException {
		ByteBuffer buffer = getFixedByteBufferAtPosition(position);
		FixedPortion fixedPortion = new FixedPortion(position, buffer);
		try {
			validateFixedPortion(fixedPortion, false);
		} catch (CorruptFileManifestException e) {
			this.corrupted();
			throw e;
		}
		return fixedPortion;
	}

	/**
	 * Sized to exactly one fixed portion (88 bytes). Every reader runs under the manifest lock,
	 * either through a synchronized method or an iterator's synchronized block.
	 */
	private final ByteBuffer fixedBuf = ByteBuffer.allocate(PATH_POS);

	/**
	 * Get the buffer for this portion of the FMF at this position.
	 *
	 * @param position Position of buffer
	 *
	 * @return ByteBuffer Bytes of FMF entry
	 * @throws IOException Throws this if the position is short
	 */
	private final ByteBuffer getFixedByteBufferAtPosition( final long position ) throws IOException {
		// Returns the shared fixedBuf, so the result is valid only until the next read.
		// FixedPortion copies the fields out, which is why buildIndexes can read a second record
		// after parsing the first. A short read means the last record is incomplete: indexes are
		// cleared and the file is truncated at position, dropping that record and everything after
		// it, before the exception is thrown.
		fixedBuf.clear();
		super.get(fixedBuf, position);
		fixedBuf.flip();

		// check for incomplete buffer
		if (fixedBuf.remaining() != PATH_POS) {
			// Clear out the indexes to force rebuild
			this.clearIndexes();

			// Captured before truncate, because truncate changes the size and stats that toString
			// reports.
			String thisBefore = "" + this;

			// delete the bytes
			this.truncate(position);
			throw new IOException("INCOMPLETE BACKUP FILE RECORD...Indexes cleared. Truncated to position=" + position +
					", fixedBuf=" + fixedBuf +
					", thisBefore=" + thisBefore +
					", this after truncate: " + this);
		}
		return fixedBuf;
	}

	/**
	 * Validates the values of the fixed portion of an entry.
	 *
	 * @param fixedPortion Varied values of the entry
	 * @param repairMode Whether to skip building and logging the failure message
	 *
	 * @throws CorruptFileManifestException Throws this if the entry is corrupt.
	 */
	private void validateFixedPortion( final FixedPortion fixedPortion, final boolean repairMode ) throws
			CorruptFileManifestException {

		// tests to make sure we got intact data!
		boolean validType = FileStat.isValidType(fixedPortion.fileType);
		boolean validBackupTs
				= isValid(fixedPortion.version.getTimestamp(), ValidFields.MIN_BACKUP_TIMESTAMP, ValidFields.MAX_TIMESTAMP);

		// make sure file types are consistent
		byte versionFileType = fixedPortion.version.getFileType();
		boolean validVersionType = FileStat.isValidType(versionFileType);
		boolean typesMatch = (fixedPortion.fileType == versionFileType);

		boolean validEncPathLength
				= isValid(fixedPortion.encPathLen, 0, ValidFields.MAX_ENC_PATH_LEN);
		boolean removed = fixedPortion.isRemoved(); // this changes cases

		boolean validBasics = validType && validBackupTs && validVersionType && validEncPathLength && typesMatch;

		if (removed) {
			if (!validBasics) {
				StringBuilder m = null;
				String msg = null;
				if (!repairMode) {
					m = new StringBuilder();
					m.append(", validType = ").append(validType);
					m.append(", validBackupTs = ").append(validBackupTs);
					m.append(", validVersionType = ").append(validVersionType);
					m.append(", validEncPathLength = ").append(validEncPathLength);
					m.append(", typesMatch = ").append(typesMatch);

					msg = "CORRUPT FMF ENTRY (REMOVED) "
							+ fixedPortion + m.toString()
							+ ", " + this;

					log.warning(msg);
				}

				throw new CorruptFileManifestException(msg, fixedPortion);
			}
		} else {

			// don't do this test for removed files because they will be zeroed
			boolean validSourceLength
					= isValid(fixedPortion.version.getSourceLength(), 0L, ValidFields.MAX_SOURCE_LEN);

			boolean validFHPos
					= isValid(fixedPortion.fhPosition, NO_FILE_HISTORY_POS, ValidFields.MAX_FH_POS);

			boolean validFHLength
					= isValid(fixedPortion.fhLength, 0, ValidFields.MAX_FH_LEN);

			if (!validBasics || !validSourceLength || !validFHPos || !validFHLength) {

				StringBuilder m = null;
				String msg = null;
				if (!repairMode) {
					m = new StringBuilder();
					m.append(", validType = ").append(validType);
					m.append(", validBackupTs = ").append(validBackupTs);
					m.append(", validSourceLength = ").append(validSourceLength);
					m.append(", validVersionType = ").append(validVersionType);
					m.append(", validFHPos = ").append(validFHPos);
					m.append(", validFHLength = ").append(validFHLength);
					m.append(", validEncPathLength = ").append(validEncPathLength);
					m.append(", typesMatch = ").append(typesMatch);

					msg = "CORRUPT FMF ENTRY "
							+ fixedPortion + m.toString()
							+ ", " + this;

					log.warning(msg);
				}

				throw new CorruptFileManifestException(msg, fixedPortion);
			}
		}
	}

	private static boolean isValid( long val, long min, long max ) {
		return val >= min && val <= max;
	}

	private static boolean isValid( int val, int min, int max ) {
		return val >= min && val <= max;
	}

	private final FileHistoryPointer saveFileHistory( final FileId fileId,
													  final FileHistory fileHistory,
													  final FileHistoryPointer prevFhPointer )
			throws IOException {

		DataFile hdf = historyDataFile;

		// build the file history...converts to bytes and compresses them
		ByteBuffer fhBytes = fileHistory.toBytes(); // compressed bytes
		int length = fhBytes.remaining();

		// get the position to write to, possibly reuse the existing space if it's big enough
		long position;
		// Reuses the old slot when the new bytes fit, otherwise appends. Example: old pointer at
		// 5000 with length 300 and new length 280 writes at 5000 with length 280, leaving 20 bytes
		// unused. New length 320 appends instead, and the 300 bytes at 5000 stay unreferenced
		// until compact.
		if (prevFhPointer == null || prevFhPointer.fhPosition <= NO_FILE_HISTORY_POS
				|| prevFhPointer.fhLength < length) {
			// append
			position = hdf.getDataSize();
		} else {
			// overwrite
			position = prevFhPointer.fhPosition;
		}

		hdf.write(fhBytes, position);

		return new FileHistoryPointer(fileId, position, length);
	}

	/**
	 * Returns an empty FileHistory rather than null when the entry is missing or removed.
	 */
	public final synchronized FileHistory getFileHistory( final FileId fileId )
			throws FileManifestEntryRemovedException, IOException {
		FileHistoryPointer pointer = getFileHistoryPointer(fileId);
		if (pointer != null && pointer.hasHistory()) {
			// read and decompress it into a FileHistory
			return getFileHistory(pointer);
		}
		return new FileHistory(fileId);
	}

	/**
	 * I/O errors propagate unchanged. Any other failure marks the entry removed, notifies the
	 * handler and throws FileManifestEntryRemovedException so the file is backed up again. Such
	 * failures are a pointer without history, a length outside 1..MAX_FH_LEN, or bytes that fail
	 * to decompress.
	 */
	public final synchronized FileHistory getFileHistory( final FileHistoryPointer pointer )
			throws FileManifestEntryRemovedException, IOException {

		try {
			long fhPosition = pointer.getFhPosition();
			int fhLen = pointer.getFhLength();

			// validate
			if (!pointer.hasHistory()) {
				// Note: we don't set a negative pointer here; rather the whole entry is deleted below
				throw new Exception("INVALID File history pointer=" + pointer);
			}
			if (fhLen < 1 || fhLen > ValidFields.MAX_FH_LEN) {
				// don't write a negative pointer
				// TODO: set a negative pointer or add the position to the free list
				throw new Exception("INVALID File history pointer=" + pointer);
			}

			// read and decompress it into a FileHistory
			byte[] fhBytes = historyDataFile.getBytes(fhLen, fhPosition);
			// Rewrapping in a plain Exception sends a decompression failure to the Throwable
			// branch, which removes the entry, instead of the IOException rethrow.
			try {
				return new FileHistory(fhBytes);
			} catch (CompressionIOException e) {
				// TODO: set a negative pointer or add the position to the free list
				throw new Exception(e);
			}
		} catch (IOException e) {

			// let the caller figure out what to do
			throw e;
		} catch (Throwable e) {
			// Unexpected error reading file history data from disk.  Remove the entire entry so we can back it up again.

			log.warning("Exception getting file history! Remove entry. pointer=" + pointer +
					", e=" + e +
					", " + this);

			FileId fileId = pointer.getFileId();
			try {
				removeSecureBackupFile(fileId);
			} finally {
				// notify our handler
				if (handler != null) {
					// In a finally block, so the handler hears of it even if marking the record
					// removed throws.
					handler.fileManifestEntryRemoved(fileId);
				}
			}
			// toss an exception back
			throw new FileManifestEntryRemovedException("Exception getting file history...FMF entry removed - fileId=" +
					fileId + ", " + e + ", " + this, e);
		}
	}

	/**
	 * Gets the VersionHistory (not the full FileHistory) for this file.
	 *
	 * @param fileId The file id to get the history for
	 *
	 * @return The version history
	 *
	 * @throws FileManifestEntryRemovedException If this entry has been removed
	 * @throws IOException If there is an error reading the entry
	 */
	public final synchronized VersionHistory getVersionHistory( final FileId fileId )
			throws FileManifestEntryRemovedException, IOException {
		// Returns null when there is no entry or no history. Bad data is handled the same way as
		// in getFileHistory(FileHistoryPointer).
		try {
			FileHistoryPointer pointer = getFileHistoryPointer(fileId);
			if (pointer == null || !pointer.hasHistory()) {
				return null;
			}
			int fhLen = pointer.getFhLength();
			if (fhLen < 1 || fhLen > ValidFields.MAX_FH_LEN) {
				// don't write a negative pointer
				// TODO: set a negative pointer or add the position to the free list
				throw new Exception("INVALID File history pointer=" + pointer);
			}
			// read and decompress it into a FileHistory
			byte[] fhBytes = historyDataFile.getBytes(pointer.getFhLength(), pointer.getFhPosition());
			try {
				return new VersionHistory(fhBytes);
			} catch (CompressionIOException e) {
				// TODO: set a negative pointer or add the position to the free list
				throw new Exception(e);
			}

		} catch (IOException e) {

			// let the caller figure out what to do
			throw e;
		} catch (Throwable e) {
			// Unexpected error reading file history data from disk.  Remove the entire entry so we can back it up again.
			try {
				removeSecureBackupFile(fileId);
			} finally {
				// notify our handler
				if (handler != null) {
					handler.fileManifestEntryRemoved(fileId);
				}
			}
			throw new FileManifestEntryRemovedException("Exception getting version history...FMF entry removed - fileId=" +
					fileId + ", " + e + ", " + this, e);
		}
	}

	public final synchronized IOIterator<FileId> fileIdIterator() throws IOException {
		buildIndexes();
		return new FileIdIterator(fileIdIndex.keyIterator());
	}

	public final IOIterator<FileManifestEntry> fileManifestEntryIterator() throws IOException {
		return fileManifestEntryIterator(false);
	}

	public final IOIterator<FileManifestEntry> fileManifestEntryIterator( final boolean includeRemoved ) throws IOException {
		return new FileManifestEntryIterator(includeRemoved);
	}

	/**
	 * Find and return a collection of SecureFileVersions but performing a regex matching.
	 * <p>Please remember to escape the \ character so it isn't treated as an escape character when evaluating the regexPattern!</p>
	 * <p><i>For example: ^c:\\Users\\.*\\Desktop\\.*$</i></p>
	 *
	 * @param regexPattern Pattern to check the backupPaths against
	 * @param fileNameOnly Whether to do the regex check on the sourcePath or just the filename.
	 * @param cipher128 Cipher used to decrypt our SecureFileVersions
	 *
	 * @return Collection of the file versions whose paths match regexPattern
	 * @throws java.io.IOException on I/O error
	 * @throws com.renrilin.crypto.CryptoException if decryption fails
	 */
	public final synchronized Collection<SecureFileVersion> getFileVersionsBySourcePath( final String regexPattern,
																						 final boolean fileNameOnly,
																						 final Blowfish128 cipher128 )
			throws IOException, CryptoException {
		// matches() requires the whole path or name to match. Resource files are skipped, and
		// every live entry is decrypted.
		buildIndexes();
		List<SecureFileVersion> results = new ArrayList<SecureFileVersion>();
		Pattern pattern = Pattern.compile(regexPattern);

		for (IOIterator<FileManifestEntry> iterator = fileManifestEntryIterator(); iterator.hasNext();) {
			FileManifestEntry entry = iterator.next();

			FileVersion fileVersion = entry.secureFileVersion.toFileVersion(cipher128);
			BackupFile backupFile = fileVersion.getBackupFile();
			if (!backupFile.isResourceFile()) {
				String input = fileNameOnly ? backupFile.getName() : backupFile.getSourcePath();
				if (pattern.matcher(input).matches()) {
					results.add(entry.secureFileVersion);
				}
			}
		}

		return results;
	}

	//... STATS --------------------------------------------------------------

	public final synchronized int getNumEntries() {
		return statsFile.getStats().numEntries;
	}

	public final synchronized int getNumSavedFiles() {
		return statsFile.getStats().numSavedFiles;
	}

	public final synchronized int calcNumSavedFiles() throws IOException {
		FMFStats stats = calcStats();
		return stats.numSavedFiles;
	}

	public final synchronized int calcNumEntries() throws IOException {
		FMFStats stats = calcStats();
		return stats.numEntries;
	}

	/** Calculate and store the entry and file stats. Returns the FMF stats */
	private final synchronized FMFStats calcStats() throws IOException {
		FMFStats stats = new FMFStats();
		try {
			log.fine("Calculating FMF stats..." + this);
			Stopwatch st = new Stopwatch();

			// cycle through the entries, parse out the fileId and fileHistoryPos/Len
			// the fileHistoryPos/Len will be used to validate the entry
			long dataSize = getDataSize();
			// Records vary in length, and the next one starts at entryPos + 88 + pathLen.
			for (long entryPos = 0; entryPos < dataSize;) {

				FixedPortion fixed = getFixedPortionOfBackupFileAtPosition(entryPos);
				short pathLen = fixed.encPathLen;
				stats.numEntries++;
				if (!fixed.isRemoved()) {
					stats.numSavedFiles++;
				}

				// next position
				entryPos += FIXED_PORTION_SIZE + pathLen;
			}

			log.fine("Done calculating FMF stats...storing." +
					" stats=" + stats +
					", time(ms)=" + st.stop());

			statsFile.setStats(stats.numSavedFiles, stats.numEntries);
		} catch (CorruptFileManifestException e) {
			log.warning("CorruptFileManifestException while calculating stats.  Setting to " + stats);
			// set some non-zero values so stats are not continuously re-calc'd
			if (stats.numSavedFiles == 0) {
				stats.numSavedFiles = 1;
			}
			if (stats.numEntries == 0) {
				stats.numEntries = 1;
			}
			statsFile.setStats(stats.numSavedFiles, stats.numEntries);
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			// clear the indexes so they get rebuilt in case they were already added
			clearIndexes();
			this.corrupted();
			throw new FileManifestRuntimeException("FMF-ERROR: Unexpected Exception " +
					"getting num backup files. FMF INDEXES CLEARED! " + this + ", " + e, e);
		}
		return stats;
	}

	private final FileHistoryPointer getFileHistoryPointer( final FileId fileId ) throws IOException {
		long position = getPosition(fileId);
		if (position > NO_FILE_HISTORY_POS) {
			int dataLength = FH_DATA_POS_SIZE + FH_DATA_LEN_SIZE;
			ByteBuffer buf = ByteBuffer.allocate(dataLength);
			this.get(buf, position + FH_DATA_POS_POS);
			buf.flip();
			return new FileHistoryPointer(fileId,
					buf.getLong(), // fileHistoryDataPosition
					buf.getInt()); // fileHistoryDataLength
		}
		return null;
	}

	//----------------------------------------------------------------------
	// COMPACT
	//----------------------------------------------------------------------

	private String msgC( String s ) {
		return "COMPACT:FMF: " + s + "; " + this;
	}

	/**
	 * Prunes empty entries from this file.
	 *
	 * @throws IOException on I/O error
	 */
	public final synchronized void compact( final CompactFileManifestRule rule, final ProgressControl control )
			throws ControlException, IOException {
		boolean shouldCompact = rule.shouldCompact(this);

		if (!shouldCompact) {
			log.finer(msgC("Should compact is false, skipping. " + rule));
			return; // <=== EARLY RETURN
		}

		log.info(msgC("START rule=" + rule));

		boolean success = false;

		Stopwatch st = new Stopwatch();

		File saveFMFFile = new File(this.getPath() + SAVE_COMPACT_EXT);
		File saveHDFFile = new File(this.historyDataFile.getPath() + SAVE_COMPACT_EXT);

		// Leftovers from an earlier interrupted compact are removed before these names are reused.
		saveFMFFile.delete(); // delete old backup
		saveHDFFile.delete(); // delete old backup

		// create temp file manifest
		String tempFMFPath = this.getPath() + TMP_COMPACT_EXT;
		String tempHDFPath = historyDataFile.getPath() + TMP_COMPACT_EXT;

		File tmpFMFFile = new File(tempFMFPath);
		File tmpHDFFile = new File(tempHDFPath);

		tmpFMFFile.delete(); // delete failed temp files
		tmpHDFFile.delete(); // delete failed temp files

		// The temp manifest has indexes disabled, so getPosition returns -1 and every save appends
		// a fresh record without any index work.
		FileManifest tmp = new FileManifest(tempFMFPath, tempHDFPath);
		try {
			tmp.open();
			tmp.disableIndexes();
			
			// Only used for progress logging.
			int total = this.getNumEntries();

			// spin through entries and copy them to the tmp FMF
			int count = 0;
			// Removed records are dropped here, which is what reclaims space. Each live record's
			// history is read and rewritten into the temp history file.
			for (IOIterator<FileManifestEntry> iter = this.fileManifestEntryIterator(true); iter.hasNext();) {
				FileManifestEntry entry = iter.next();
				control.check();
				control.increment();

				if (!entry.isRemoved()) {
					try {
						// get file history
						FileHistory fileHistory = getFileHistory(entry.getFileHistoryPointer());
						tmp.saveSecureBackupFileVersionAndFileHistory(entry.getSecureFileVersion(), fileHistory);
					} catch (FileManifestRuntimeException e) { // TODO: this could be a checked exception
						log.warning(msgC("FileManifestRuntimeException, skipping - entry=" + entry + ", " + e));
					} catch (FileManifestEntryRemovedException e) { // TODO: this could be a checked exception
						log.warning(msgC("Bad FMF entry was removed while pruning, ignoring - entry=" + entry));
					}
				} else if (entry.getSecureFileVersion().isDirectory() && log.isLoggable(Level.FINER)) {
					log.finer("Removed directory skipped. " + entry);
				}

				count++;
				if (count % 10000 == 0 && count > 0) {
					log.info(msgC("... " + count + "/" + total));
				}
			}

			// swap the files...
			tmp.close(); // close before swapping the files

			try {
				// Clearing before close sets reindex, so the rebuild after reopening indexes the
				// swapped-in file rather than keeping positions from the old one.
				this.clearIndexes();
				this.close();

				File origFMFFile = this.getPath();
				File origHDFFile = this.historyDataFile.getPath();

				// The originals are moved to the .compactsave names first, so a failed rename of a
				// temp file can be undone by moving them back.
				if (origFMFFile.renameTo(saveFMFFile) && origHDFFile.renameTo(saveHDFFile)) {
					boolean revertFMF = false;

					// old FMF is saved, rename the tmp FMF to it
					boolean renamedFMF = tmpFMFFile.renameTo(origFMFFile);
					if (renamedFMF) {
						// tmp FMF has been put in place, make sure we succeed by renaming the tmp HDF
						boolean renamedHDF = tmpHDFFile.renameTo(origHDFFile);
						if (renamedHDF) {
							saveFMFFile.delete();
							saveHDFFile.delete();
							success = true;
						} else {
							// couldn't rename the HDF, so revert the FMF
							log.warning(msgC("FAILED to rename HDF while pruning, reverting"));
							revertFMF = true;
							origHDFFile.delete();

							// restore the saved original
							if (!saveHDFFile.renameTo(origHDFFile)) {
								log.warning(msgC("**** FAILED **** to rename HDF saved back to original!!!"));
							}
						}
					} else {
						// couldn't rename the tmp FMF to the orig
						log.warning(msgC("FAILED to rename FMF while pruning, reverting"));
						revertFMF = true;
					}

					if (revertFMF) {
						// at this point, the file indices have been changed, so revert
						origFMFFile.delete();
						if (!saveFMFFile.renameTo(origFMFFile)) {
							log.warning(msgC("**** FAILED **** to rename FMF saved back to original!!!"));
						}
					}
				} else {
					// failed to swap old with backup
					log.warning(msgC("**** FAILED **** to rename orig FMF files to saved!!!"));
				}
			} finally {
				// re-open all of our files no matter what
				DataFile.open(this);

				// rebuild the indices again
				log.info(msgC("Rebuilding new indexes..."));
				// Runs whether or not the swap succeeded, because the indexes were cleared above.
				// The control can interrupt it with a ControlException.
				this.buildIndexes(control);
			}
		} catch (ControlException ce) {
			log.info(msgC("FMF compact INTERRUPTED"));
			throw ce;
		} catch (IOException e) {
			throw e;
		} catch (Throwable e) {
			throw new FileManifestRuntimeException(msgC("FMF-ERROR: Exception while compacting FMF! " + e), e);
		} finally {
			// cleanup...don't let any failure of OTHER code above to prevent disk space from being reclaimed
			tmp.delete();
		}

		log.info(msgC("DONE - success=" + success + ", time(ms)=" + st.stop()));
	}

	/** Reads all the entries in the file to make sure everything is sane. */
	public final synchronized void buildAllTest() throws IOException {
		// Throws at the first corrupt record, and truncates the file if the last record is short.
		long dataSize = getDataSize();
			for (long entryPos = 0; entryPos < dataSize;) {
	
				FixedPortion f = getFixedPortionOfBackupFileAtPosition(entryPos);
				byte[] encPathBytes = new byte[f.encPathLen];
				super.get(encPathBytes, entryPos + PATH_POS);
				SecureBackupFile bfEntry = new SecureBackupFile(f.fileId, f.parentFileId, f.fileType, encPathBytes);
				new SecureFileVersion(bfEntry, f.version);
	
				entryPos += FIXED_PORTION_SIZE + f.encPathLen;
			}
	}

	//----------------------------------------------------------------------
	// DUMP
	//----------------------------------------------------------------------

	/**
	 * Dump the entire contents of the file manifest file to a CSV file.
	 *
	 * @param timestamp Timestamp to use in name of CSV file.
	 *
	 * @throws IOException on I/O error
	 */
	public final synchronized void dumpFMF( final long timestamp, final boolean details, final Blowfish128 cipher128 )
			throws IOException {
		// The CSV is written next to the manifest as path.timestamp.csv, and the details go next
		// to the history file with a .txt ending.
		FileOutputStream out = new FileOutputStream(this.getPath() + "." + timestamp + CSV_EXT);
		OutputStream detailsOut = null;
		try {
			if (details) {
				String detailsPath = historyDataFile.getPath() + "." + timestamp + ".txt";
				detailsOut = new BufferedOutputStream(new FileOutputStream(detailsPath));
			}
			dumpFMF(null, out, detailsOut, cipher128);
			out.flush();
			if (detailsOut != null) {
				detailsOut.flush();
			}
		} finally {
			try {
				out.close();
			} finally {
				if (detailsOut != null) {
					detailsOut.close();
				}
			}
		}
	}

	/**
	 * Use this version to dump info to our logs if we want. Logs to the logger instance if not null and to the output
	 * stream if not null.
	 *
	 * @throws IOException on I/O error
	 */
	public final synchronized void dumpFMF( final Logger log, final OutputStream out, final OutputStream detailsOut,
											final Blowfish128 cipher128 )
			throws IOException {
		buildIndexes();
		dumpHeader(log, out);
		for (IOIterator<FileManifestEntry> iter = fileManifestEntryIterator(true); iter.hasNext();) {
			FileManifestEntry entry = iter.next();
			dump(log, out, entry != null ? entry.toFMFRecordString(cipher128) : "null");
			if (detailsOut != null && !entry.isRemoved()) {
				FileHistory fileHistory = getFileHistory(entry.getFileHistoryPointer());
				if (fileHistory != null) {
					fileHistory.dump(detailsOut);
				} else {
					log.warning("Missing file history for backupFile=" + entry);
				}
			}
		}
	}

	private final void dumpHeader( final Logger log, final OutputStream out ) throws IOException {
		dump(log, out, "fileId,parentFileId,type,pathLen,versionTimestamp," +
				"sourceLastModified,sourceLength,sourceChecksum,fileType,fhPosition,fhLen");
	}

	private final void dump( final Logger log, final OutputStream out, final String line ) throws IOException {
		if (log != null) {
			log.info(line);
		}
		if (out != null) {
			// getBytes() uses the platform default charset.
			out.write((line + "\n").getBytes());
		}
	}

	//----------------------------------------------------------------------
	// REPAIR
	//----------------------------------------------------------------------

	/** Check the entries in the file and rebuild the indexes. */
	public final synchronized boolean repair( final Control control ) throws IOException {
		super.checkOpen();

		Stopwatch st = new Stopwatch();

		// cycle through the entries to make sure they are valid
		long dataSize = getDataSize();
		DecimalFormat per = new DecimalFormat("0.0%");
		log.info(msgR("Start repairing FMF...dataSize=" + dataSize));
		// Clearing first sets reindex, so buildIndexes at the end rebuilds from the repaired
		// records.
		this.clearIndexes();

		int count = 0;
		int corruptedCount = 0;

		try {
			for (long entryPos = 0; entryPos < dataSize;) {

				if (control != null) {
					control.check();
				}

				count++;
				FixedPortion fixed
						= new FixedPortion(entryPos, this.getFixedByteBufferAtPosition(entryPos));

				try {
					this.validateFixedPortion(fixed, false);
				} catch (CorruptFileManifestException e) {
					log.warning(msgR("... repairing; corrupted entry - " +
							"corruptedCount=" + corruptedCount +
							", fixed=" + fixed + ", " + e));


					corruptedCount++;
					// The handler is notified once per repair run, not once per corrupt record.
					if (corruptedCount == 1) {
						// notify listener
						this.corrupted();
					}

					// After a corrupt record the scan skips its fixed portion and then moves one
					// byte at a time until a fixed portion validates. The bytes in between are
					// rewritten as removed records so the record walk lines up again. If nothing
					// validates before the end, the file is truncated at the bad record.
					boolean offTrack = true;
					entryPos += FIXED_PORTION_SIZE;
					long offTrackCount = 0;
					// Stopping one fixed portion short of the end keeps
					// getFixedByteBufferAtPosition from hitting a short read, which would truncate
					// the file.
					while (offTrack && entryPos + FIXED_PORTION_SIZE < dataSize) {
						try {
							// get the next fixed portion
							FixedPortion tmpFixed
									= new FixedPortion(entryPos, this.getFixedByteBufferAtPosition(entryPos));
							// repairMode skips building and logging a message for every byte
							// tried. The exception thrown then carries a null message.
							this.validateFixedPortion(tmpFixed, true);

							// we're back on track, mark the bad entry as removed
							long variableLen = (entryPos - (fixed.entryPosition + FIXED_PORTION_SIZE));
							int numEntriesInGap = 0;
							if (variableLen <= ValidFields.MAX_ENC_PATH_LEN) {
								// no need to loop, we can do it all in one chunk
								this.removeCorrupted(fixed.entryPosition, (short) variableLen);
								numEntriesInGap = 1;
							} else {
								// variableLen is too big for a single entry
								long tmpPosition = fixed.entryPosition;
								long gap = variableLen;
								short pathLen;
								// A gap wider than MAX_ENC_PATH_LEN is split into several removed
								// records. Example: variableLen 70000 gives path lengths 32767,
								// 32767 and 4290. That is three 88-byte fixed portions plus 69824
								// path bytes, 70088 bytes in all, which equals 88 + 70000.
								while (gap > 0) {
									// The first chunk reuses the bad record's own fixed portion,
									// which variableLen already leaves out. Every later chunk
									// takes its 88-byte fixed portion out of the gap.
									if (gap != variableLen) {
										gap -= FIXED_PORTION_SIZE;
									}
									if (gap <= ValidFields.MAX_ENC_PATH_LEN) {
										// done with loop, fits in just one entry
										pathLen = (short) gap;
									} else {
										// max path len
										pathLen = ValidFields.MAX_ENC_PATH_LEN;

										// make sure we don't exactly leave a FIXED portion left over to remove
										long rem = gap - pathLen;
										// Example: gap 32800 leaves rem 33, which is too small for
										// another fixed portion. pathLen becomes 32767 - 55 =
										// 32712, leaving exactly 88 bytes, and the final chunk is
										// a removed record with an empty path.
										if (rem < FIXED_PORTION_SIZE) {
											pathLen -= (short) (FIXED_PORTION_SIZE - rem);
										}
									}
									gap -= pathLen;
									this.removeCorrupted(tmpPosition, pathLen);
									numEntriesInGap++;
									tmpPosition += pathLen + FIXED_PORTION_SIZE;
								}
							}

							log.warning(msgR("... repairing; on track - " +
									"variableLen=" + variableLen +
									", numEntriesInGap=" + numEntriesInGap +
									", tmpFixed=" + tmpFixed));

							offTrack = false;
						} catch (CorruptFileManifestException c) {

							// increment and continue
							entryPos += 1;

							offTrackCount++;
							if (offTrackCount % 1048576 == 0 && offTrackCount > 0) {
								log.warning(msgR("... repairing; off track - offTrackCount=" +
										offTrackCount + ", entryPos=" + entryPos));
							}
						}
					}
					if (offTrack) {
						log.warning(msgR("Still off track, truncating at bad entry - " + fixed));
						// we don't really care about the entire history, just take what works so manifest will be writable
						this.truncate(fixed.entryPosition);
						break;
					}

					// back on track, entryPos is at the next valid entry
					continue;
				}

				// adjust by path len
				short pathLen = fixed.encPathLen;
				if (count % 100000 == 0 && count > 0) {
					log.info(msgR("... repairing FMF" +
							" count=" + count +
							", corruptedCount=" + corruptedCount +
							", pos: " + entryPos + "/" + dataSize +
							" (" + per.format(MathUtils.getRatio(entryPos, dataSize)) + ")"
					));
				}

				// next position
				entryPos += FIXED_PORTION_SIZE + pathLen;
			}

			this.buildIndexes(control);

			log.info(msgR("Done repairing FMF!" +
					" time(ms)=" + st.stop() +
					", count=" + count + ", corruptedCount=" + corruptedCount));

			// Returns true when any corrupt record was found, whether it was rewritten as removed
			// or truncated away.
			return corruptedCount > 0;
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			throw new FileManifestRuntimeException("FMF-ERROR: Unexpected Exception " +
					"reparing FMF Indexes! " + this + ", " + e, e);
		}
	}

	/**
	 * Writes only a fixed portion that validateFixedPortion accepts as a removed record. The same
	 * type byte in the header and in the version's last byte keeps typesMatch true. The current
	 * time passes the timestamp range, and pathLen makes the record span the gap. remove() sets
	 * the history pointer to -1/0. The gap bytes after it are left untouched and are read back as
	 * the encrypted path.
	 */
	private void removeCorrupted( long position, short pathLen ) throws IOException {
		// update the fixed portion to be deleted
		ByteBuffer fixedBuf = ByteBuffer.allocate(PATH_POS);
		byte fileType = 1;

		// type
		fixedBuf.position(TYPE_POS);
		fixedBuf.put(fileType);

		// version timestamp is set to now
		fixedBuf.position(LATEST_VERSION_POS);
		fixedBuf.putLong(System.currentTimeMillis());

		// version file type, the last byte of the version
		fixedBuf.position(LATEST_VERSION_POS + VERSION_SIZE - 1);
		fixedBuf.put(fileType);

		// update path len		
		fixedBuf.position(PATH_LEN_POS);
		fixedBuf.putShort(pathLen);

		this.remove(fixedBuf, position);
	}

	private String msgR( String s ) {
		return "REPAIR:FMF: " + s + "; " + this;
	}

	private void buildIndexes() throws IOException {
		buildIndexes(null);
	}

	/**
	 * If {@link #reindex} is true, this method will rebuild the Indexes by adding a entry for each FileManifestEntry
	 * with a mapping of each FileId with its position in the file manifest file. If a rebuild is required, the stats are
	 * also rebuilt.
	 *
	 * @throws IOException on I/O error
	 */
	private final synchronized void buildIndexes( final Control control ) throws IOException {
		// Does nothing unless a rebuild is pending. It never runs while indexes are disabled.
		if (reindex && !indexesDisabled) {
			super.checkOpen();

			Stopwatch st = new Stopwatch();

			// cycle through the entries, parse out the fileId and parentFileId and add them to the indexes
			long dataSize = getDataSize();

			FMFStats stats = new FMFStats();
			DecimalFormat per = new DecimalFormat("0.0%");
			log.info("Start building FMF Indexes..." +
					"dataSize=" + dataSize +
					", " + this);

			// clearIndexes also sets reindex. It stays true until the loop completes, so a failed
			// build is retried on the next lookup and the stats are left as they were.
			this.clearIndexes();
			try {
				for (long entryPos = 0; entryPos < dataSize;) {

					if (control != null) {
						control.check();
					}

					stats.numEntries++;
					FixedPortion fixed = this.getFixedPortionOfBackupFileAtPosition(entryPos);
					FileId fileId = fixed.fileId;
					FileId parentFileId = fixed.parentFileId;
					short pathLen = fixed.encPathLen;

					if (!fixed.isRemoved()) {

						// Records are read in file order, so an already indexed fileId belongs to
						// an older record. That older record gets REMOVED_FILE_ID and is marked
						// removed, and this later record takes its index slot.
						long existingPosition = this.fileIdIndex.getPosition(fileId);
						if (existingPosition > NO_FILE_HISTORY_POS) {
							// duplicate...remove the existing entry, the new one gets indexed below
							ByteBuffer existingBuf = this.getFixedByteBufferAtPosition(existingPosition);
							FileId existingFileId = new FileId(MD5Value.getMD5Bytes(existingBuf));
							if (fileId.equals(existingFileId)) {
								// only remove the older ones
								log.info("building FMF indexes: DUPLICATE found for fileId=" + fileId +
										". Removing existing entry at existingPosition=" + existingPosition);

								// a removed older record was not counted, so count this live one
								if (existingBuf.getLong(FH_DATA_POS_POS) <= NO_FILE_HISTORY_POS) {
									stats.numSavedFiles++;
								}

								// set file id to REMOVED
								this.removeDuplicate(existingBuf, existingPosition);
							} else {
								FileManifestRuntimeException d
										= new FileManifestRuntimeException("FMF-ERROR: DUPLICATE DETECTED but file ids DO NOT MATCH!! " +
										"- fileId=" + fileId +
										", existingFileId=" + existingFileId +
										", existingPosition=" + existingPosition + ", " + this);
								log.log(Level.WARNING, d.getMessage(), d);
							}
						} else {
							// add to total backup files
							stats.numSavedFiles++;
						}
					}

					// add to the index
					if (!isRemoved(fileId)) {
						// commit FileId index and add to FileId/ParentFileId index
						boolean commit = this.shouldCommit();
						this.fileIdIndex.set(fileId, entryPos, commit);
						this.addParentChildIndex(fileId, parentFileId, commit);
					}

					if (stats.numEntries % 100000 == 0 && stats.numEntries > 0) {
						log.info("... building FMF indexes " + stats +
								", pos: " + entryPos + "/" + dataSize +
								" (" + per.format(MathUtils.getRatio(entryPos,
										dataSize)) + ")" +
								"; " + this.getPath());
					}

					// next position
					entryPos += FIXED_PORTION_SIZE + pathLen;
				}

				this.commit();

				reindex = false;
				statsFile.setStats(stats.numSavedFiles, stats.numEntries);
				log.info("Done building FMF Indexes!" +
						" time(ms)=" + st.stop() + ", " + stats + ", " + this);
			} catch (IOException ioe) {
				// clear indexes for next time
				this.clearIndexes();
				throw ioe;
			} catch (Exception e) {
				this.corrupted();
				throw new FileManifestRuntimeException("FMF-ERROR: Unexpected Exception " +
						"building FMF Indexes!  FMF CORRUPTED! " + this + ", " + e, e);
			}
		}
	}

	private final void addParentChildIndex( FileId fileId, FileId parentFileId, boolean commit )
			throws IOException {
		// marker key for the parent, sorted before all of its children
		ByteArray parentFirst = new ByteArray(parentFileId, FIRST_FILE_ID);
		if (!this.parentChildIndex.containsKey(parentFirst)) {
			this.parentChildIndex.set(parentFirst, 0, commit);
		}
		this.parentChildIndex.set(new ByteArray(parentFileId, fileId), 0, commit);
	}

	private static boolean isRemoved( FileId fileId ) {
		return REMOVED_FILE_ID.equals(fileId);
	}

	public final String toString() {
		StringBuilder b = new StringBuilder();
		b.append("FileManifest[");
		b.append(super.toString());
		b.append(", historyDataFile=").append(historyDataFile);
		b.append(", stats=").append(statsFile.getStats());
		b.append("]");
		return b.toString();
	}

	//----------------------------------------------------------------------
	// Inner classes
	//----------------------------------------------------------------------	

	/**
	 * Represents a backup file record at a position in the enclosing FileManifest.
	 */
	public final static class FileManifestEntry {
		private final long position;

		private SecureFileVersion secureFileVersion;

		private final FileHistoryPointer fileHistoryPointer;

		public FileManifestEntry( final long position, final SecureFileVersion secureFileVersion, final FileHistoryPointer fileHistoryPointer ) {
			this.position = position;
			this.secureFileVersion = secureFileVersion;
			this.fileHistoryPointer = fileHistoryPointer;
		}

		public final FileId getFileId() {
			return secureFileVersion.getFileId();
		}

		public final boolean isRemoved() {
			return !fileHistoryPointer.hasHistory();
		}

		public final long getPosition() {
			return position;
		}

		/** Note: this end value includes a FIXED length + variable pathLen */
		public final long getNextEntryPosition() {
			// Example: a 100-byte path puts the next record 188 bytes later.
			return position + FIXED_PORTION_SIZE + this.getPathLen();
		}

		public final SecureFileVersion getSecureFileVersion() {
			return secureFileVersion;
		}

		public final short getPathLen() {
			return (short) (secureFileVersion.getBackupFile().getEncPathBytes().length);
		}

		public final FileHistoryPointer getFileHistoryPointer() {
			return fileHistoryPointer;
		}

		public final String toString() {
			StringBuilder b = new StringBuilder();
			b.append("FileManifestRecord[");
			b.append("position = ").append(position);
			if (this.isRemoved()) {
				b.append(", REMOVED");
			}
			b.append(", secureFileVersion = ").append(secureFileVersion);
			b.append(", fileHistoryPointer = ").append(fileHistoryPointer);
			b.append("]");
			return b.toString();
		}

		public final String toFMFRecordString( Blowfish128 cipher128 ) {
			StringBuffer buffer = new StringBuffer();
			IFileVersion fileVersion = secureFileVersion;
			if (cipher128 != null) {
				try {
					fileVersion = secureFileVersion.toFileVersion(cipher128);
				} catch (CryptoException e) {
					DebugException d
							= new DebugException("Exception decrypting secure file version! "
							+ secureFileVersion
							+ ", " + e, e);
					log.log(Level.WARNING, d.getMessage(), d);
				}
			}

			buffer.append(fileVersion.toFMFRecordString());
			buffer.append(",").append(fileHistoryPointer.fhPosition);
			buffer.append(",").append(fileHistoryPointer.fhLength);
			return buffer.toString();
		}
	}

	public final static class CorruptFileManifestException extends IOException {
		private static final long serialVersionUID = -3036429895662922452L;

		private final FixedPortion fixedPortion;

		public CorruptFileManifestException( final String message, FixedPortion fixedPortion ) {
			super(message);
			this.fixedPortion = fixedPortion;
		}

		public FixedPortion getFixedPortion() {
			return fixedPortion;
		}
	}

	/**
	 * This exception is thrown when a {@link FileManifestEntry} is corrupted possibly due to the fact that underling
	 * data streams that we read from were garbage. To make sure the entry doesn't cause the process to continuously
	 * fail, we remove this entry.
	 *
	 */
	public final static class FileManifestEntryRemovedException extends IOException {
		private static final long serialVersionUID = 8443155858820269618L;

		public FileManifestEntryRemovedException( String s, Throwable t ) {
			super(s);
			super.initCause(t);
		}
	}

	public final static class InvalidFileIdException extends Exception {
		private static final long serialVersionUID = -250183444946397985L;

		public InvalidFileIdException( final String message ) {
			super(message);
		}
	}

	public final static class MissingParentException extends Exception {
		private static final long serialVersionUID = -3215254016263504042L;

		private final FileId fileId;

		private final FileId childFileId;

		/**
		 * fileId is the missing parent, and childFileId is the entry whose path was being built.
		 */
		public MissingParentException( final FileId fileId, final FileId childFileId, final String message ) {
			super(message);
			this.fileId = fileId;
			this.childFileId = childFileId;
		}

		public FileId getFileId() {
			return fileId;
		}

		public FileId getChildFileId() {
			return childFileId;
		}
	}

	public static class FileManifestRuntimeException extends DebugRuntimeException {
		private static final long serialVersionUID = 2406006492954603264L;

		public FileManifestRuntimeException( String m, Throwable t ) {
			super(m, t);
		}

		public FileManifestRuntimeException( String m ) {
			super(m);
		}
	}

	/**
	 * The fixed-size portion of an FMF entry.
	 */
	private final static class FixedPortion implements Serializable {
		private static final long serialVersionUID = 7894020576779233653L;

		private final long entryPosition;

		private final FileId fileId;

		private final FileId parentFileId;

		private final byte fileType;

		private final Version version;

		private final long fhPosition;

		private final int fhLength;

		private final short encPathLen;

		/**
		 * The read order must match writeEntry's put order. Each get advances the buffer, so it
		 * must start at offset 0.
		 */
		public FixedPortion( long entryPosition, ByteBuffer fixedBuf ) {
			this.entryPosition = entryPosition;
			this.fileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
			this.parentFileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
			this.fileType = fixedBuf.get();
			this.version = new Version(fixedBuf);
			this.fhPosition = fixedBuf.getLong();
			this.fhLength = fixedBuf.getInt();
			this.encPathLen = fixedBuf.getShort();
		}

		public boolean isRemoved() {
			return this.fhPosition <= NO_FILE_HISTORY_POS;
		}

		public String toString() {
			StringBuilder buffer = new StringBuilder();
			buffer.append("FixedPortion[");
			buffer.append("entryPosition = ").append(entryPosition);
			buffer.append(", fileId = ").append(fileId);
			buffer.append(", parentFileId = ").append(parentFileId);
			buffer.append(", fileType = ").append(fileType);
			buffer.append(", version = ").append(version);
			buffer.append(", fhPosition = ").append(fhPosition);
			buffer.append(", fhLength = ").append(fhLength);
			buffer.append(", encPathLen = ").append(encPathLen);
			buffer.append("]");
			return buffer.toString();
		}
	}

	public final static class FileHistoryPointer {
		private final FileId fileId;

		private long fhPosition = NO_FILE_HISTORY_POS;

		private final int fhLength;

		/**
		 * No history (-1, 0), which isRemoved() reports as removed.
		 */
		public FileHistoryPointer( FileId fileId ) {
			this.fileId = fileId;
			this.fhLength = 0;
		}

		public FileHistoryPointer( FileId fileId, long fhPosition, int fhLength ) {
			this.fileId = fileId;
			this.fhPosition = fhPosition;
			this.fhLength = fhLength;
		}

		public final FileId getFileId() {
			return fileId;
		}

		public final boolean hasHistory() {
			return fhPosition > NO_FILE_HISTORY_POS;
		}

		public final long getFhPosition() {
			return fhPosition;
		}

		public final int getFhLength() {
			return fhLength;
		}

		public final String toString() {
			StringBuilder b = new StringBuilder();
			b.append("FHP[");
			b.append("fileId = ").append(fileId);
			b.append(", fhPosition = ").append(fhPosition);
			b.append(", fhLength = ").append(fhLength);
			b.append("]");
			return b.toString();
		}
	}

	public final class FMFStats {
		public int numSavedFiles;
		public int numEntries;

		public void clear() {
			numSavedFiles = 0;
			numEntries = 0;
		}

		public String toString() {
			StringBuffer buffer = new StringBuffer();
			buffer.append("FMFStats[");
			buffer.append("numSavedFiles = ").append(numSavedFiles);
			buffer.append(", numEntries = ").append(numEntries);
			buffer.append("]");
			return buffer.toString();
		}
	}

	private final class FMFStatsFile extends DataFile {
		private final FMFStats stats = new FMFStats();

		private final ByteBuffer statsBuffer = ByteBuffer.allocate(8);

		public FMFStatsFile( final String path ) {
			super(path);
		}

		public synchronized IDataFile open() throws FileNotFoundException, FileLockException, IOException {
			IDataFile dataFile = super.open();
			this.loadStats();
			return dataFile;
		}

		public synchronized void clear() throws IOException {
			super.clear();
			this.stats.clear();
		}

		public boolean delete() {
			this.stats.clear();
			return super.delete();
		}

		public FMFStats getStats() {
			return stats;
		}

		private final void setStats( int numSavedFiles, int numEntries ) throws IOException {
			this.stats.numSavedFiles = numSavedFiles;
			this.stats.numEntries = numEntries;
			this.saveStats();
		}

		private final void adjustStats( int numSavedFilesAdjustment, int numEntriesAdjustment )
				throws IOException {
			this.stats.numSavedFiles += numSavedFilesAdjustment;
			this.stats.numEntries += numEntriesAdjustment;
			this.saveStats();
		}

		/**
		 * The stats file holds two ints in 8 bytes. A shorter file leaves the missing counters at
		 * their previous values, 0 at first.
		 */
		private final void loadStats() throws IOException {
			statsBuffer.clear();
			super.get(statsBuffer, 0);
			statsBuffer.flip();
			if (statsBuffer.remaining() >= 4) {
				stats.numSavedFiles = statsBuffer.getInt();
			}
			if (statsBuffer.remaining() >= 4) {
				stats.numEntries = statsBuffer.getInt();
			}
		}

		private final void saveStats() throws IOException {
			statsBuffer.clear();
			statsBuffer.putInt(stats.numSavedFiles);
			statsBuffer.putInt(stats.numEntries);
			statsBuffer.flip();
			super.write(statsBuffer, 0);
		}
	}

	/*
	 * Iterates the fileId index returning FileId objects.
	 */
	public final class FileIdIterator implements IOIterator<FileId> {
		// Underlying key iterator to iterate through
		private final IOIterator<ByteArray> keyIter;

		public FileIdIterator( final IOIterator<ByteArray> keyIter ) {
			this.keyIter = keyIter;
		}

		/**
		 * Each step holds the manifest lock used by its synchronized methods. Ids come in index
		 * key order and include removed records, which stay indexed.
		 */
		public final boolean hasNext() throws IOException {
			synchronized (FileManifest.this) {
				return keyIter.hasNext();
			}
		}

		public final FileId next() throws IOException {
			synchronized (FileManifest.this) {
				ByteArray key = keyIter.next();
				return new FileId(key.array());
			}
		}

		public final void remove() throws IOException {
			throw new UnsupportedOperationException("FileIdIterator.remove() is NOT supported! " + FileManifest.this);
		}
	}

	/** Class to iterate all FileManifestEntries currently in the FileManifest */
	public final class FileManifestEntryIterator implements IOIterator<FileManifestEntry> {
		// Whether removed entries are returned too
		private boolean includeRemoved;

		// The next position to read the buffer
		private long position;

		// The next FileManifestEntry
		private FileManifestEntry entry;

		public FileManifestEntryIterator( final boolean includeRemoved ) {
			this.includeRemoved = includeRemoved;
		}

		/**
		 * Reads ahead: each call drops the cached entry and reads the next one, so call it once
		 * per next(). A corrupt record throws and ends iteration there.
		 */
		public final boolean hasNext() throws IOException {
			synchronized (FileManifest.this) {
				try {
					entry = null;
					while (entry == null && this.position < getDataSize()) {

						// read next entry
						this.entry = getEntryAtPosition(this.position);
						this.position = this.entry.getNextEntryPosition();

						// skip removed entries unless they are wanted
						if (!this.includeRemoved && this.entry.isRemoved()) {
							this.entry = null; // reset to null to keep reading
						}
					}
				} catch (IOException ioe) {
					this.entry = null; // set to null on error
					throw ioe;
				}

				return entry != null;
			}
		}

		/**
		 * Returns what the last hasNext found, or null if it found nothing.
		 */
		public final FileManifestEntry next() {
			synchronized (FileManifest.this) {
				return this.entry;
			}
		}

		public final void remove() {
			throw new UnsupportedOperationException("FileManifestEntryIterator.remove() is NOT supported! " +
					FileManifest.this);
		}
	}

	public static interface CompactFileManifestRule {
		/**
		 * Whether the manifest should compact.
		 *
		 * @param manifest Manifest to possibly compact.
		 *
		 * @return Whether should compact
		 */
		public boolean shouldCompact( final FileManifest manifest ) throws IOException;
	}

	public static class CompactFileManifestNowRule implements CompactFileManifestRule {
		public boolean shouldCompact( final FileManifest manifest ) throws IOException {
			return true;
		}

		public String toString() {
			return LangUtils.getClassShortName(getClass());
		}
	}

	public static class CompactFileManifestScrapPercentRule implements CompactFileManifestRule {
		private double percentScrapAllowed;

		public CompactFileManifestScrapPercentRule( double percentScrapAllowed ) {
			this.percentScrapAllowed = percentScrapAllowed;
		}

		public boolean shouldCompact( final FileManifest manifest ) throws IOException {
			// TODO: consider entry sizes in FMF, not just entry count (pathLen is variable)
			return true;
		}

		public String toString() {
			StringBuilder buffer = new StringBuilder();
			buffer.append(LangUtils.getClassShortName(getClass())).append("[ ");
			buffer.append(", percentScrapAllowed = ").append(percentScrapAllowed);
			buffer.append("]");
			return buffer.toString();
		}
	}
}
