/*
 * Walks a directory of per-computer backup folders, each named by a guid of 15 or more digits, and
 * feeds every non-removed manifest entry to a pluggable FileVisitor. execute picks the folders,
 * calls startArchives once with all of them, then calls visitFMFs for each folder until the
 * numToCheck limit is reached. visitFMFs opens the folder's manifest and, optionally, its block
 * archive, asks startGuid whether to proceed, walks the entries and then calls finishGuid with
 * whether the loop completed. Stats counters accumulate across the whole run and are logged at the
 * end; optional system properties cap the number of computers and throttle the entry loop.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.IBlockArchive;
import com.renrilin.backup.manifest.MultiBlockArchive;
import com.renrilin.exception.DebugException;
import com.renrilin.io.DataFile;
import com.renrilin.io.IOIterator;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.ThrottlerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Walk through all the files in the given catalog, an in-depth walk of the catalog.
 */
public class FileManifestVisitor {

	/**
	 * Counters for one execute run. numEntriesVisited counts only entries passed to the visitor;
	 * removed ones go to numRemoved.
	 */
	public static class Stats {
		private long	numComputers;	// # computers/guid's
		private long	numFmfsVisited;	// # fmfs found on legit guid's
		private long	numEntriesVisited;
		private long	numMissingFiles;
		private long	numFailedToLock;
		private long	numExceptions;
		private long	numRemoved;

		@Override
		public String toString() {
			StringBuffer buffer = new StringBuffer();
			buffer.append("Stats[");
			buffer.append("numComputers = ").append(numComputers);
			buffer.append(", numFmfsVisited = ").append(numFmfsVisited);
			buffer.append(", numEntriesVisited = ").append(numEntriesVisited);
			buffer.append(", numMissingFiles = ").append(numMissingFiles);
			buffer.append(", numFailedToLock = ").append(numFailedToLock);
			buffer.append(", numExceptions = ").append(numExceptions);
			buffer.append(", numRemoved = ").append(numRemoved);
			buffer.append("]");
			return buffer.toString();
		}
	}

	/**
	 * Call order: startArchives once, then for each guid startGuid and, when it returns true,
	 * visit for each live entry followed by finishGuid.
	 */
	public interface FileVisitor {
		/**
		 * Visit a file in an FMF.
		 *
		 * @param fme
		 */
		void visit(FileManifest.FileManifestEntry fme) throws DebugException, IOException, SQLException;

		/**
		 * returns true if the guid visiting should go ahead. returns false if not.
		 */
		boolean startGuid(long guid, FileManifest fmf, IBlockArchive blockArchive, BackupServerProperties serverProps) throws SQLException,
				IOException;

		void finishGuid(long guid, boolean finishedOkay) throws SQLException, IOException;
		
		void startArchives(File[] archives);
	}

	private static final Logger	log			= LoggerFactory.getLogger(FileManifestVisitor.class.getName());

	/**
	 * Defaults to Integer.MAX_VALUE, which in effect means no limit.
	 */
	private final int			numToCheck;

	private final Stats			stats		= new Stats();

	private FileVisitor			visitor;
	private int					logSeconds;
	
	/**
	 * Stays null unless throttleRate is set; visitFMFs throttles once per entry when it is
	 * present.
	 */
	private ThrottlerManager.ThrottlerInstance	throttlerInstance;

	public FileManifestVisitor(FileVisitor visitor) {
		this.visitor = visitor;
		this.numToCheck = SystemProperties.getOptionalInt("numToCheck", Integer.MAX_VALUE);
		
		// Accepted range is 1 to 100; for example, throttleRate 25 gives setRunDuration(250)
		// against the 1000 passed to the manager.
		Integer t = SystemProperties.getOptionalInt("throttleRate");
		if (t != null) {
			if (t < 1 || t > 100)
				throw new RuntimeException("Invalid 'throttleRate'!  Must be 1-100.  throttleRate=" + t);

			ThrottlerManager ThrottlerManager = new ThrottlerManager(1000);
			ThrottlerManager.setRunDuration(t * 10);
			throttlerInstance = ThrottlerManager.getInstance();
		}
	}

	/**
	 * Start checking the FMF's.
	 *
	 * @param startingDir
	 * @param guidFile
	 * @param throwExceptions
	 * @param openBlockArchive
	 * @throws IOException
	 * @throws SQLException
	 */
	public void execute(File startingDir, File guidFile, boolean throwExceptions, boolean openBlockArchive, int logSeconds) throws IOException,
			DebugException, SQLException {
		log.info("Start visiting " + startingDir);
		this.logSeconds = logSeconds;

		// Returns before startArchives, so the visitor is never called for a non-directory.
		if (!startingDir.isDirectory()) {
			log.warn("Starting point dir is not a directory! " + startingDir);
			return;
		}

		File[] computerDirs = getComputerDirs(startingDir, guidFile);
		int num = computerDirs.length;
		log.info("#computerDirs=" + num);

		if (num == 0) {
			log.warn("**** NO COMPUTERS FOUND **** in " + startingDir);
		}

		// Called even when no folders were found.
		this.visitor.startArchives(computerDirs);
		
		for (int i = 0; i < computerDirs.length; i++) {
			File computerDir = computerDirs[i];
			log.debug((i + 1) + "/" + num + "; computerDir=" + computerDir);

			try {
				// Folder names are all digits, but one too long for a long makes Long.valueOf
				// throw NumberFormatException, which is caught below as a RuntimeException.
				long guid = Long.valueOf(computerDir.getName());
				// Checked before each visit. numComputers is incremented before the visit, so a computer
				// whose visit threw still counts toward the limit.
				if (stats.numComputers >= numToCheck) {
					log.info("Reached limit to check. numToCheck=" + numToCheck);
					break;
				}
				log.debug(guid + ": ------------------------------------------------------------------------------------------");
				stats.numComputers++;

				visitFMFs(guid, computerDir, openBlockArchive);
			} catch (IOException ex) {
				log.warn("Exception checking computerDir=" + computerDir + ", " + ex, ex);
				stats.numExceptions++;
				if (throwExceptions) {
					throw ex;
				}
			} catch (SQLException ex) {
				log.warn("Exception checking computerDir=" + computerDir + ", " + ex, ex);
				stats.numExceptions++;
				if (throwExceptions) {
					throw ex;
				}
			} catch (RuntimeException ex) {
				log.warn("Exception checking computerDir=" + computerDir + ", " + ex, ex);
				stats.numExceptions++;
				if (throwExceptions) {
					throw ex;
				}
			}
		}

		log.info(stats.toString());

	}

	/*
	 * Get the computer dirs to check, either the starting dir itself, the guids listed in the guid file, or all guid subfolders.
	 */
	private File[] getComputerDirs(File startingDir, File guidFile) {
		// is this a guid folder?
		if (isValidGuidDir(startingDir)) {
			log.info("Starting dir IS a guid folder, using it - startingDir=" + startingDir);
			return new File[] { startingDir };
		}

		ArrayList<File> files = new ArrayList<File>();

		// The guid file holds one guid per line, trimmed. Lines naming no valid guid folder are
		// logged and skipped.
		if (guidFile != null) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(guidFile));
				String guid;
				while ((guid = reader.readLine()) != null) {
					guid = guid.trim();
					File computerDir = new File(startingDir + "/" + guid);
					if (!computerDir.exists() || !computerDir.isDirectory() || isValidGuidDir(computerDir) == false) {
						log.warn("Invalid guid from guid file! guid=" + guid + ", computerDir=" + computerDir);
					} else {
						files.add(computerDir);
					}
				}
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else { // guidFile not provided

			File[] children = startingDir.listFiles();

			// Plain files and folders whose names are not guids are ignored.
			for (File child : children) {
				if (child.isDirectory()) {
					if (!isValidGuidDir(child)) {
						log.trace("This is not a computer backup repository root: " + child.getAbsolutePath());
					} else {
						files.add(child);
					}
				}
			}
		}

		return files.toArray(new File[files.size()]);
	}

	private static boolean isValidGuidDir(File dir) {
		// Pattern.matches needs the whole name to match, so only names made entirely of 15 or more
		// digits pass.
		return Pattern.matches("\\d{15,}", dir.getName()); // guid
	}

	protected static String fmfPath(File computerDir) {
		return computerDir + "/" + "cpfmf"; // file manifest
	}

	protected static String hdfPath(File computerDir) {
		return computerDir + "/" + "cphdf";
	}

	/**
	 * Visit the FMF's in the given computerDir, and all files in the FMF's
	 *
	 * @param guid
	 * @param computerDir
	 * @param openBlockArchive
	 * @throws IOException
	 * @throws SQLException
	 */
	private void visitFMFs(long guid, File computerDir, boolean openBlockArchive) throws IOException, DebugException, SQLException {
		String fmfPath = fmfPath(computerDir);
		String hdfPath = hdfPath(computerDir);
		String propertiesPath = computerDir + "/" + "cp.properties";

		// Both files are required; otherwise the folder counts as missing and the visitor is not
		// called for it.
		if (!new File(fmfPath).exists() || !new File(hdfPath).exists()) {
			log.warn("fmf or hdf missing!");
			stats.numMissingFiles++;
			return;
		}

		BackupServerProperties serverProps = new BackupServerProperties(new File(propertiesPath));

		FileManifest fmf = new FileManifest(fmfPath, hdfPath);
		// With openBlockArchive false, startGuid receives null. The JDBC visitor reads the archive
		// length in startGuid, so it needs openBlockArchive true.
		IBlockArchive blockArchive = openBlockArchive ? new MultiBlockArchive(computerDir.getAbsolutePath(), guid) : null;

		boolean finishedOkay = false;
		boolean visitGuid = true;
		RateLogger rateLogger = new RateLogger("current FMF entries", this.logSeconds, 100);

		try {
			fmf.open();
			if (blockArchive != null) {
				blockArchive.open();
			}

			// An unlocked manifest is still walked; it is only counted.
			if (!fmf.isLocked()) {
				stats.numFailedToLock++;
			}

			stats.numFmfsVisited++;

			// Iterator of FileManifestEntry
			rateLogger.start(fmf.getNumEntries());
			IOIterator<FileManifest.FileManifestEntry> iter = fmf.fileManifestEntryIterator(true);
			// The iterator is created first, but no entry is read unless startGuid agrees.
			visitGuid = this.visitor.startGuid(guid, fmf, blockArchive, serverProps);
			if (visitGuid) {
				while (iter.hasNext()) {
					FileManifest.FileManifestEntry entry = iter.next();
					if (throttlerInstance != null) throttlerInstance.throttle();;
					rateLogger.increment(1);
					if (entry.isRemoved()) {
						stats.numRemoved++;
					} else {
						stats.numEntriesVisited++;
						visitor.visit(entry);
					}
				}
				// Set only after the loop ends without an exception, so a throw from visit reports
				// false to finishGuid.
				finishedOkay = true;
			} else {
				log.info("Skip guid " + guid);
			}
		} finally {
			try {
				// visitGuid starts as true, so finishGuid also runs when opening the manifest or
				// startGuid itself throws; it is skipped only when startGuid returned false.
				if (visitGuid) {
					this.visitor.finishGuid(guid, finishedOkay);
				}
			} finally {
				// The inner finally closes the manifest and archive and logs the rate even when
				// finishGuid throws.
				fmf.close();
				DataFile.close(blockArchive);
				rateLogger.log();
			}
		}
	}

}
