/*
 * Writes backup file data as CSV lines while FileManifestVisitor walks each guid's manifest.
 * startGuid must run before that guid's visit calls because it sets the guid, manifest and a fresh
 * BlockSizeCache. visit skips deleted versions and non-file entries. In per-version mode it writes
 * one line per version, with backup bytes summed over that version's blocks. Otherwise it tallies
 * files by source MD5 within a guid, writing the tallies when the guid changes and in finish.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.IBlockArchive;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Base85;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Output FILE data to CSV
 * 
 */
class FileCounterCsvVisitor implements FileManifestVisitor.FileVisitor {

	private static final Logger log = LoggerFactory.getLogger(FileCounterCsvVisitor.class.getName());

	// struct for counting same-guid files
	private static class FileInfo {
		public int count = 0;
		public String name = null;
		public long sourceBytes;
	}

	// keep track of md5's as seen
	private Map<MD5Value, FileInfo> fileMap = new HashMap<MD5Value, FileInfo>();
	/**
	 * Guid whose tallies fileMap holds; a visit for another guid writes and clears them first.
	 */
	private long thefileMapGuid; // flush after guid changes

	private long guid;
	private BufferedWriter outputWriter;
	private boolean perVersionStats;
	private FileManifest fmf;

	/**
	 * Rebuilt per guid with room for 10000 lengths because block numbers belong to that guid's
	 * archive.
	 */
	private BlockSizeCache blockSizeCache;

	public FileCounterCsvVisitor(BufferedWriter outputWriter, boolean perVersionStats) throws IOException {
		this.outputWriter = outputWriter;
		this.perVersionStats = perVersionStats;
	}

	/**
	 * Register each file and its versions.
	 * 
	 */
	public void visit(FileManifest.FileManifestEntry entry) throws DebugException {

		SecureFileVersion sfv = entry.getSecureFileVersion();
		Version version = sfv.getVersion();
		if (!version.isDeleted() && sfv.isFile()) {

			List<VersionData> versions = null;
			FileHistory fhistory = null;
			if (perVersionStats) {
				// output a line for each version
				try {
					FileManifest.FileHistoryPointer fpointer = entry.getFileHistoryPointer();
					// fmf is the manifest stored by startGuid for the current guid.
					fhistory = fmf.getFileHistory(fpointer);
					versions = fhistory.getAllVersionDatas();
				} catch (IOException ex1) {
					// A history that cannot be read stops the per-version export.
					throw new DebugException(ex1);
				}
			}

			String filepath;
			try {
				filepath = FileCounter.getFilepath(guid, sfv);
			} catch (SQLException ex) {
				throw new DebugException(ex);
			}
			// clean filepath
			filepath = filepath.replace("\n", " "); // unix
			filepath = filepath.replace("\r", " ");
			filepath = filepath.trim();

			filepath = filepath.replace(",", "_comma_");
			filepath = filepath.replace("|", "_pipe_");

			// Find the file suffix
			String filesuffix = filepath.isEmpty() ? "" : FileCounter.getFileSuffix(filepath).toLowerCase();

			if (versions != null) {
				// output each of the versions
				int numVersions = versions.size();
				for (int idx = 0; idx < numVersions; idx++) {
					VersionData vdata = versions.get(idx);

					// Retrieve the backup block length for the version if it exists
					Long backupLength = null;
					try {
						// Sums the block lengths of this version's block list; a missing or
						// removed block makes the sum null, which is written as -1.
						backupLength = blockSizeCache.getBackupLength(fhistory.getBlockList(vdata.getTimestamp()));
						if (backupLength == null) {
							// -1 means a non-existent backup block
							backupLength = -1L;
						}
					} catch (Exception ex) {
						throw new DebugException(ex);
					}

					// idx + 1 makes version numbers 1-based against the total count.
					outputVersion(guid, vdata, numVersions, filepath, filesuffix, idx + 1, vdata.getMetadataBlockNumber(), backupLength);
				}
			} else {
				// output a unique md5 per guid
				if (guid != thefileMapGuid) {
					// Writes the previous guid's tallies before counting the first file of a new
					// guid.
					outputFiles();
					thefileMapGuid = guid;
				}
				tallyFile(version, filepath);
			}
		}
	}

	private void outputLine(String line) throws DebugException {
		try {
			outputWriter.write(line + "\n");
		} catch (IOException ex) {
			throw new DebugException(ex);
		}
	}

	/**
	 * Gather final stats.
	 * 
	 * @throws DebugException
	 */
	public void finish() throws DebugException {
		// Writes the last guid's tallies; in per-version mode fileMap is never filled, so nothing
		// is written.
		outputFiles();
	}

	/**
	 * Output file stats.
	 * 
	 * @throws DebugException
	 */
	private void outputFiles() throws DebugException {
		// One line per MD5: Base85 checksum, name, suffix, count and source bytes, in the short
		// header's column order.
		for (Map.Entry<MD5Value, FileInfo> entry : fileMap.entrySet()) {
			String md5 = Base85.encode(entry.getKey().array());
			FileInfo finfo = entry.getValue();
			String suffix = FileCounter.getFileSuffix(finfo.name).toLowerCase();
			outputLine(md5 + "," + finfo.name + "," + suffix + "," + finfo.count + "," + finfo.sourceBytes);
		}
		fileMap.clear();
	}

	/**
	 * Register file.
	 * 
	 * @param version
	 * @param filepath
	 * @throws DebugException
	 */
	private void tallyFile(Version version, String filepath) throws DebugException {
		// Identical content under different paths collapses into one entry. Example: two copies of
		// one file give count 2, with the name of the second.
		MD5Value md5 = version.getSourceChecksum();
		FileInfo finfo = fileMap.get(md5);
		if (finfo == null) {
			finfo = new FileInfo();
			finfo.sourceBytes = version.getSourceLength();
			fileMap.put(md5, finfo);
		}
		finfo.count++;
		finfo.name = new File(filepath).getName();
		// Files with the same checksum are expected to have the same source length.
		assert (finfo.sourceBytes == version.getSourceLength());
		finfo.sourceBytes = version.getSourceLength();
	}

	/**
	 * Header line for the per-file output.
	 * 
	 * @throws DebugException
	 */
	void outputShortHeader() throws DebugException {
		outputLine("md5,a_name,a_suffix,within_guid_count,source_bytes");
	}

	/**
	 * Header line for the per-version output.
	 * 
	 */
	void outputLongHeader() throws DebugException {
		outputLine("guid,md5,path,suffix,source_bytes,version,num_versions,version_timestamp,source_last_modified,metadata_block_number,backup_bytes");
	}

	/**
	 * Output a single line per version.
	 * 
	 * @throws DebugException
	 */
	private void outputVersion(long guid, Version version, int numVersions, String filepath, String filesuffix, int versionNum, long metadataBlockNumber, long backupLength) throws DebugException {
		String md5 = Base85.encode(version.getSourceChecksum().array());
		long sourceBytes = version.getSourceLength();
		long versionTs = version.getTimestamp();
		long lastModified = version.getSourceLastModified();
		// Columns follow the long header's order.
		String line = guid + "," + md5 + "," + filepath + "," + filesuffix + "," + sourceBytes + "," + versionNum + "," + numVersions + "," + versionTs + "," + lastModified + "," + metadataBlockNumber + "," + backupLength;
		outputLine(line);
	}

	@Override
	public void startArchives(File[] computerDirs) {
	}

	@Override
	public boolean startGuid(long guid, FileManifest fmf, IBlockArchive blockArchive, BackupServerProperties serverProps) throws SQLException {
		this.guid = guid;
		this.fmf = fmf;
		// The returned true is the only answer this visitor gives to the walk.
		this.blockSizeCache = new BlockSizeCache(blockArchive, 10000);
		return true;
	}

	@Override
	public void finishGuid(long guid, boolean finishedOkay) {
	}

}
