/*
 * Records each live file-manifest entry, and optionally each of its versions, into three SQL
 * tables keyed by computer guid, so that the backup catalog can be queried. The walker calls
 * startArchives once, then for each guid calls startGuid, visit for each entry, and finishGuid;
 * finish closes the shared statements at the end. startGuid uses the guid's row in t_computer to
 * decide whether to process it, deletes that guid's earlier rows and records "started"; finishGuid
 * sets "complete" or "error" and commits. Block sizes come from a per-guid cache over the block
 * archive. A set of block numbers shared across the guid's entries picks out blocks seen for the
 * first time, which feed the byte totals and the progress log.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.IBlockArchive;
import com.renrilin.backup.manifest.MultiBlockArchive;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.primitives.Longs;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Save a list of file versions to a SQL database.
 * Allows us to do quick queries of the data.
 */
class FileCounterJdbcVisitor implements FileManifestVisitor.FileVisitor {

	private static final Logger log = LoggerFactory.getLogger(FileCounterJdbcVisitor.class.getName());

	/**
	 * Values stored in t_computer.status; isExpired compares against STATUS_COMPLETE, and
	 * finishGuid writes the same two literals inline.
	 */
	private static final String STATUS_COMPLETE = "complete";
	private static final String STATUS_ERROR = "error";
	private static final String STATUS_SKIPPED = "skipped";

	/**
	 * When false, visit writes only the t_file row and never loads the version list, so no
	 * t_file_version rows are written.
	 */
	private final boolean		perVersionStats;
	/**
	 * A guid whose row is "complete" and at most this many whole days old is skipped by startGuid.
	 */
	private final int			expirationDays;

	private final Connection	conn;
	/**
	 * Both inserts are prepared once in the constructor, reused for every row and closed by
	 * finish.
	 */
	private final PreparedStatement insertFilePs;
	private final PreparedStatement insertFileVersionPs;

	/**
	 * Counts saveFile calls across all guids; finish logs it.
	 */
	private int					saveFileEntries;
	private int					otherStuff;
	/**
	 * guid and fmf are set by startGuid and read by visit, so they hold the guid currently being
	 * walked.
	 */
	private long				guid;

	private FileManifest		fmf;

	/**
	 * Rebuilt in startGuid over that guid's archive with the argument 1000000; finishGuid logs its
	 * hit ratio.
	 */
	private BlockSizeCache		blockSizeCache;

	/**
	 * Block numbers already counted for the current guid; finishGuid clears it, so first-seen
	 * counting restarts with each guid.
	 */
	private final H2LongSet		blockPresence;

	/**
	 * Created by startArchives; visit and finishGuid both increment it, so startArchives has to
	 * run before any guid is visited.
	 */
	private RateLogger			byteRateLogger;

	// For recording exactly how many bytes we'd have to store
	private long				archiveBytes;
	/**
	 * Block data file length taken at startGuid. finishGuid adds (this minus archiveBytes) to the
	 * progress log, so that each guid advances it by exactly the file length; for example, a
	 * length of 1000 with 700 first-seen bytes adds 300 at the end.
	 */
	private long				archiveBdfEstimate;

	/**
	 * The block set is built on the same connection. checkAndCreateSchema runs before the inserts
	 * are prepared, so the tables they name already exist by then.
	 */
	public FileCounterJdbcVisitor(Connection conn, boolean perVersionStats, int expirationDays) throws IOException, SQLException {
		this.conn = conn;
		this.perVersionStats = perVersionStats;
		this.expirationDays = expirationDays;
		this.blockPresence = new H2LongSet(this.conn);

		checkAndCreateSchema();
		// RETURN_GENERATED_KEYS lets saveFile read the identity h2_file_id given to each new
		// t_file row, which the version rows reference.
		this.insertFilePs =
				this.conn
						.prepareStatement("insert into t_file (guid, crashplan_file_id, source_md5, path, suffix, source_bytes, all_backup_bytes, is_deleted) values (?, ?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
		this.insertFileVersionPs =
				this.conn
						.prepareStatement("insert into t_file_version (h2_file_id, source_md5, version_num, source_last_modified, version_datetime, source_bytes, new_backup_bytes, first_new_backup_bytes) values (?, ?, ?, ?, ?, ?, ?, ?)");
	}

	/**
	 * Any SQLException from the first check is taken to mean missing tables. After the tables are
	 * created, the check runs again, and its failure is passed to the caller.
	 */
	private void checkAndCreateSchema() throws SQLException {
		try {
			checkSchema();
		} catch (SQLException ex) {
			createSchema();
			try {
				checkSchema();
			} catch (SQLException ex2) {
				throw ex2;
			}
		}

	}

	/**
	 * Querying a table that does not exist makes the driver throw SQLException, which is how a
	 * missing table is detected here.
	 */
	private void checkSchema() throws SQLException {
		Statement st = this.conn.createStatement();
		try {
			if (st.execute("select * from t_computer limit 1") == false) {
				throw new SQLException("No t_computer");
			}
			if (st.execute("select * from t_file limit 1") == false) {
				throw new SQLException("No t_file");
			}
			if (st.execute("select * from t_file_version limit 1") == false) {
				throw new SQLException("No t_file_version");
			}
		} finally {
			if (st != null) {
				st.close();
			}
		}
	}

	/**
	 * Tables are created parent first: t_file references t_computer, and t_file_version references
	 * t_file.
	 */
	private void createSchema() throws SQLException {
		Statement st = this.conn.createStatement();
		// modification_date is filled by the database from now(), not by insertStatus; isExpired
		// reads it as the age of the row.
		st.execute(
				"create table if not exists t_computer (\n"
						+ "guid bigint primary key,\n"
						+ "status varchar(100) not null,\n"
						+ "modification_date datetime as now(),"
						+ "total_block_data_file_bytes bigint\n"
						+ ");"
				);
		// One row per visited entry; h2_file_id is an identity column generated on insert.
		st.execute(
				"create table if not exists t_file (\n"
						+ "h2_file_id identity primary key\n"
						+ ",guid bigint not null references t_computer(guid),\n"
						+ "crashplan_file_id varbinary(16) not null,\n"
						+ "source_md5 varbinary(16) not null,\n"
						+ "path varchar(2000),\n"
						+ "suffix varchar(2000),\n"
						+ "source_bytes bigint not null,\n"
						+ "all_backup_bytes bigint,\n"
						+ "is_deleted boolean not null\n"
						+ ");"
				);
		st.execute("create index t_file_guid on t_file(guid)");

		// Each version row points to its file through h2_file_id.
		st.execute(
				"create table if not exists t_file_version (\n"
						+ "h2_file_version_id identity primary key,\n"
						+ "h2_file_id bigint not null references t_file(h2_file_id),\n"
						+ "source_md5 varbinary(16) not null,\n"
						+ "version_num int not null,\n"
						+ "source_last_modified datetime not null,\n"
						+ "version_datetime datetime not null,\n"
						+ "source_bytes bigint not null,\n"
						+ "new_backup_bytes bigint,\n"
						+ "first_new_backup_bytes bigint\n"
						+ ");"
				);
		st.execute("create index t_file_version_h2_file_id on t_file_version(h2_file_id)");
		st.close();
	}

	/**
	 * returns true if the guid visiting should go ahead. returns false if not.
	 */
	@Override
	public boolean startGuid(long guid, FileManifest fmf, IBlockArchive blockArchive, BackupServerProperties serverProps) throws SQLException,
			IOException {
		// Progress counters are reset before the skip checks, so a skipped guid starts from a
		// clean archiveBytes too.
		this.archiveBdfEstimate = blockArchive.getBlockDataFileLength();
		this.archiveBytes = 0;
		BackupArchiveProperties.ReduceState reduceState = serverProps.getReduceState();
		// Any reduce state other than OFF skips the guid. A "skipped" row is added only when the
		// guid has no row, so an earlier complete or error status is kept.
		if (!reduceState.equals(BackupArchiveProperties.ReduceState.OFF)) {
			log.info("reduceState " + reduceState + " != OFF");
			// Record the guid as skipped if it has not been seen yet.
			PreparedStatement st = this.conn.prepareStatement("select status from t_computer where guid = ?");
			st.setLong(1, guid);
			ResultSet result = st.executeQuery();
			boolean hasRow = result.next();
			st.close();
			if (!hasRow) {
				insertStatus(guid, STATUS_SKIPPED);
			}
			return false;
		} else {
			// With expirationDays 7, a complete row 3 days old skips the guid; at 10 days old, the
			// guid is walked again.
			if (isExpired(guid) == false) return false;
		}
		this.guid = guid;
		this.fmf = fmf;
		this.blockSizeCache = new BlockSizeCache(blockArchive, 1000000);
		final String STATUS_STARTED = "started";
		// Old rows must go before insertStatus, because guid is t_computer's primary key and a
		// second insert for it would fail.
		clearGuid(guid);
		log.info("Start visiting files for guid " + guid);
		insertStatus(guid, STATUS_STARTED);
		// Commits the deletion and the "started" row before the long entry walk begins.
		this.conn.commit();
		PreparedStatement st = null;
		try {
			// This update is not committed here; finishGuid's commit covers it together with all
			// the inserts made by visit.
			st = this.conn.prepareStatement("update t_computer set total_block_data_file_bytes = ? where guid = ?");
			long size = blockArchive.getBlockDataFileLength();
			st.setLong(1, size);
			log.info("total_block_data_file_bytes = " + size);
			st.setLong(2, guid);
			st.execute();
		} finally {
			if (st != null) {
				st.close();
			}
		}
		return true;
	}

	/**
	 * Plain insert with no existence check; callers delete or look up the guid's row first.
	 */
	private void insertStatus(long guid, String status) throws SQLException {
		PreparedStatement st = this.conn.prepareStatement("insert into t_computer (guid, status) values (?, ?)");
		st.setLong(1, guid);
		st.setString(2, status);
		st.execute();
		st.close();
	}

	/**
	 * Has this guid expired or has it not already completed?
	 */
	private boolean isExpired(long guid) throws SQLException {
		PreparedStatement st = this.conn.prepareStatement("select status, modification_date from t_computer where guid = ?");
		st.setLong(1, guid);
		ResultSet result = st.executeQuery();
		if (result.next()) {
			String status = result.getString("status");
			Timestamp ts = result.getTimestamp("modification_date");
			// Integer division truncates, so a row 47 hours old counts as 1 day.
			long ndays = (System.currentTimeMillis() - ts.getTime()) / 1000 / 60 / 60 / 24;
			if (STATUS_COMPLETE.equals(status) && ndays <= this.expirationDays) {
				log.info(ndays + " days since last modification (" + ts + ") <= " + this.expirationDays + " (expirationDays)");
				st.close();
				return false;
			}
		}
		st.close();
		return true;
	}

	public void finishGuid(long guid, boolean finishedOkay) throws SQLException, IOException {
		log.info("# unique blocks: " + this.blockPresence.size());
		this.blockPresence.clear();
		this.byteRateLogger.increment(this.archiveBdfEstimate - this.archiveBytes);
		final String STATUS = finishedOkay ? "complete" : "error";
		PreparedStatement st = null;
		try {
			st = this.conn.prepareStatement("update t_computer set status = ? where guid = ?");
			st.setString(1, STATUS);
			st.setLong(2, guid);
			st.execute();
			// Commits the status together with every row inserted since startGuid's commit.
			this.conn.commit();
		} finally {
			if (st != null) {
				st.close();
			}
		}
		log.info("block size cache hit ratio: " + this.blockSizeCache.getHitRatio());
	}

	@Override
	public void visit(FileManifest.FileManifestEntry entry) throws DebugException, IOException, SQLException {
		SecureFileVersion sfv = entry.getSecureFileVersion();
		Version version = sfv.getVersion();
		List<VersionData> versions = null;
		FileHistory fhistory = null;
		// An IOException while reading the history is logged and swallowed. If the history itself
		// could not be read, all_backup_bytes is saved as null, and no version rows are written
		// whenever the version list was not loaded.
		try {
			FileManifest.FileHistoryPointer fpointer = entry.getFileHistoryPointer();
			fhistory = fmf.getFileHistory(fpointer);
			if (this.perVersionStats) {
				versions = fhistory.getAllVersionDatas();
			}
		} catch (IOException ex) {
			log.info("Keep going..");
		}

		String filepath = FileCounter.getFilepath(this.guid, sfv);
		// Clean up bad filenames
		filepath = filepath.replace("\n", " ").replace("\r", " ").trim();
		byte[] crashplanFileId = sfv.getBackupFile().getFileId().array();

		// Backed-up size of the block list at the current version's timestamp.
		Long allBackupBytes = fhistory != null ? this.blockSizeCache.getBackupLength(fhistory.getBlockList(version.getTimestamp())) : null;
		long h2FileId = saveFile(this.guid, crashplanFileId, allBackupBytes, fhistory, sfv, filepath, version.isDeleted());

		if (versions != null) {
			int numVersions = versions.size();
			long[] prevList = null;
			for (int idx = 0; idx < numVersions; idx++) {
				VersionData vdata = versions.get(idx);
				long[] blockList = fhistory.getBlockList(vdata.getTimestamp());
				long metadataBlock = vdata.getMetadataBlockNumber();
				// -1 means no metadata block. Otherwise it is put first and counts toward both
				// sizes; for example, blocks [5,6] with metadata block 9 become [9,5,6].
				if (metadataBlock != -1) {
					long[] list1 = new long[blockList.length + 1];
					list1[0] = metadataBlock;
					System.arraycopy(blockList, 0, list1, 1, blockList.length);
					blockList = list1;
				}

				// New relative to the previous version of this same file; on the first version
				// prevList is null.
				long[] newBlocks = BlockList.getNewBlocks(prevList, blockList);
				Long newBackupBytes = this.blockSizeCache.getBackupLength(newBlocks);
				// getFirstBlocks also marks the blocks as seen, so a block shared by two files
				// counts only for whichever file is visited first.
				long[] firstNewBlocks = getFirstBlocks(blockList);
				Long firstNewBackupBytes = this.blockSizeCache.getBackupLength(firstNewBlocks);
				// Only first-seen bytes count toward archiveBytes and the progress log.
				if (firstNewBackupBytes != null) {
					this.archiveBytes += firstNewBackupBytes;
					this.byteRateLogger.increment(firstNewBackupBytes);
				}
				prevList = blockList;
				// Version numbers are 1-based, in the order of the version list.
				saveVersion(h2FileId, crashplanFileId, vdata, numVersions, idx + 1, newBackupBytes, firstNewBackupBytes);
			}
		}
	}

	/**
	 * Blocks are added to the set as soon as they are found, so a repeat within one list is
	 * returned once; for example, [3,4,3] with 4 already present gives [3].
	 */
	private long[] getFirstBlocks(long[] blockList) {
		List<Long> firstBlocks = new ArrayList<Long>();
		for (long block : blockList) {
			if (!this.blockPresence.contains(block)) {
				firstBlocks.add(block);
				this.blockPresence.add(block);
			}
		}
		return Longs.toArray(firstBlocks);
	}

	/**
	 * Child rows are deleted before parents (versions, then files, then the computer row),
	 * matching the foreign keys.
	 */
	private void clearGuid(long guid) throws SQLException {
		log.info("Clear guid " + guid);
		PreparedStatement st =
				this.conn
						.prepareStatement("delete from t_file_version where exists (select guid from t_file where t_file_version.h2_file_id = t_file.h2_file_id and guid = ?)");
		st.setLong(1, guid);
		st.execute();
		st.close();
		st = this.conn.prepareStatement("delete from t_file where guid = ?");
		st.setLong(1, guid);
		st.execute();
		st.close();
		st = this.conn.prepareStatement("delete from t_computer where guid = ?");
		st.setLong(1, guid);
		st.execute();
		st.close();
	}

	/**
	 * The suffix comes from the last path element only and is lowercased; a null suffix is stored
	 * as null.
	 */
	private long saveFile(long guid, byte[] crashplanFileId, Long backupBytes, FileHistory fhistory, SecureFileVersion sfv, String filepath,
			boolean isDeleted) throws IOException, SQLException {
		this.saveFileEntries++;
		Version version = sfv.getVersion();
		MD5Value md5 = version.getSourceChecksum();
		String name = new File(filepath).getName();
		String suffix = FileCounter.getFileSuffix(name);
		if (suffix != null) {
			suffix = suffix.toLowerCase();
		}
		long sourceBytes = version.getSourceLength();

		this.insertFilePs.setLong(1, guid);
		this.insertFilePs.setBytes(2, crashplanFileId);
		this.insertFilePs.setBytes(3, md5.array());
		this.insertFilePs.setString(4, filepath);
		this.insertFilePs.setString(5, suffix);
		this.insertFilePs.setLong(6, sourceBytes);
		if (backupBytes != null) {
			this.insertFilePs.setLong(7, backupBytes);
		} else {
			// setLong takes a primitive, so a null size goes through setObject instead.
			this.insertFilePs.setObject(7, backupBytes);
		}
		this.insertFilePs.setBoolean(8, isDeleted);
		// Exactly one inserted row is expected; any other count is an error.
		int ret = this.insertFilePs.executeUpdate();
		if (ret != 1) {
			throw new SQLException("insertFilePs.executeUpdate returned " + ret);
		}
		// Returns the generated h2_file_id, or throws when the driver gave no key.
		ResultSet generatedKeys = this.insertFilePs.getGeneratedKeys();
		long id = -1;
		if (generatedKeys.next()) {
			id = generatedKeys.getLong(1);
			return id;
		}
		throw new SQLException("Couldn't get generated key");
	}

	private void saveVersion(long h2FileId, byte[] crashplanFileId, Version version, int numVersions, int versionNum, Long newBackupBytes,
			Long firstNewBackupBytes) throws SQLException {

		byte[] sourceMd5 = version.getSourceChecksum().array();
		long sourceBytes = version.getSourceLength();
		Timestamp versionTs = new Timestamp(version.getTimestamp());
		Timestamp lastModified = new Timestamp(version.getSourceLastModified());

		this.insertFileVersionPs.setLong(1, h2FileId);
		this.insertFileVersionPs.setBytes(2, sourceMd5);
		this.insertFileVersionPs.setInt(3, versionNum);
		this.insertFileVersionPs.setTimestamp(4, lastModified);
		this.insertFileVersionPs.setTimestamp(5, versionTs);
		this.insertFileVersionPs.setLong(6, sourceBytes);

		if (newBackupBytes != null) {
			this.insertFileVersionPs.setLong(7, newBackupBytes);
		} else {
			this.insertFileVersionPs.setObject(7, newBackupBytes);
		}
		if (firstNewBackupBytes != null) {
			this.insertFileVersionPs.setLong(8, firstNewBackupBytes);
		} else {
			this.insertFileVersionPs.setObject(8, firstNewBackupBytes);
		}

		int ret = this.insertFileVersionPs.executeUpdate();
		if (ret != 1) {
			throw new SQLException("insertFileVersionPs.executeUpdate returned " + ret);
		}
	}

	@Override
	public void startArchives(File[] computerDirs) {
		long totalBytes = 0;
		for (File computerDir : computerDirs) {
			totalBytes += new MultiBlockArchive(computerDir.getAbsolutePath(), Long.valueOf(computerDir.getName())).getBlockDataFileLength();
		}
		this.byteRateLogger = new RateLogger("bytes", 10, 100);
		this.byteRateLogger.start(totalBytes);
	}

	/**
	 * Meant to run once, after the whole walk. The null check covers a walk where startArchives
	 * never ran.
	 */
	public void finish() throws SQLException {
		log.info("saveFileEntries: " + this.saveFileEntries + " other stuff: " + this.otherStuff);
		this.insertFilePs.close();
		this.insertFileVersionPs.close();
		this.blockPresence.finish();
		if (this.byteRateLogger != null) {
			this.byteRateLogger.log();
		}
	}

}
