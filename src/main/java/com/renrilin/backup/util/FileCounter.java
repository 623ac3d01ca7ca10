/*
 * Walks backup manifests under a starting directory and exports per-file data, currently into an
 * H2 database through FileCounterJdbcVisitor, with a CSV path through FileCounterCsvVisitor kept
 * behind a local flag in main. main configures console logging and puts DataFile and
 * BplusTreeIndexFile in read-only mode before any walk starts. Both export paths wrap their
 * visitor in a FileManifestVisitor and run it over the directory. The visitors call back into
 * getFilepath and getFileSuffix here. getFilepath keeps the current guid and its cipher pair in
 * static fields, so consecutive entries of one guid share a single PostgreSQL key lookup.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.bplusj.BplusTreeIndexFile;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.exception.DebugException;
import com.renrilin.io.DataFile;
import com.renrilin.logging.Layout42;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Level;

/**
 * Output FILE data to CSV or an H2 database.
 * 
 */
public class FileCounter {

	private static final Logger log = LoggerFactory.getLogger(FileCounter.class.getName());
	/**
	 * Passed to both visitors; in the CSV path it also selects the long header and one row per
	 * version instead of per-MD5 tallies.
	 */
	private static boolean PER_VERSION_STATS = true; // version details, file details

	// cache of loaded keys
	private static long theGuid;
	/**
	 * Cipher pair for theGuid, or null when no data key was found, in which case getFilepath
	 * returns an empty path for every entry of that guid.
	 */
	private static ICipherPair theBlowfishPair;

	/**
	 * The key is stored per user, so the computer guid is mapped to its user through t_computer.
	 */
	private static final String SQL_SELECT_PRIVATE_KEY = "select data_key from t_data_encryption_key d join t_computer c on (c.user_id = d.user_id) where c.guid = ?";

	/**
	 * Return the data key for the specified guid or null if it cannot be found.
	 * 
	 * @throws SQLException
	 */
	private static DataKey findPrivateKeyByGuid(long guid) throws SQLException {

		Connection conn;
		try {
			// Each lookup opens a fresh connection; any open failure is wrapped so callers only
			// handle SQLException.
			conn = openConnection();
		} catch (Exception ex) {
			throw new SQLException(ex);
		}

		PreparedStatement ps;
		try {
			ps = conn.prepareStatement(SQL_SELECT_PRIVATE_KEY);
		} catch (SQLException e) {
			// Closed here because the finally block that closes it below is not reached when
			// prepare fails.
			conn.close();
			throw e;
		}
		try {
			ps.setLong(1, guid);
			ps.execute();
			ResultSet rs = ps.getResultSet();

			try {
				// Returns the first row whose key is non-empty and skips empty ones; with no
				// usable row it falls through to null. The finally blocks close the result set,
				// statement and connection on both paths.
				while (rs.next()) {
					String privateKey = rs.getString(1);
					if (LangUtils.hasValue(privateKey)) {
						return new DataKey(privateKey);
					}
				}
			} finally {
				rs.close();
			}
		} finally {
			ps.close();
			log.info("Close database connection");
			conn.close();
		}
		return null;
	}

	private static final int MAX_CONNECTION_ATTEMPTS = 3;

	private static final int LOG_SECONDS = 10;

	private static Connection openConnection(String user, String password, String url) throws Exception {
		Connection conn = null;
		int retries = 0;
		Exception failedConnectionException = null;

		// attempt to connect to the db a few times
		while (conn == null && retries < MAX_CONNECTION_ATTEMPTS) {

			try {
				log.info("Open database connection to " + url);
				conn = DriverManager.getConnection(url, user, password);
				failedConnectionException = null;
			} catch (Exception e) {
				failedConnectionException = e;
				log.warn("  connection denied. cause: " + e.getMessage());
			} finally {
				retries++;
			}
		}

		// throw exception if connection attempts failed
		if (failedConnectionException != null) {
			// Only the last attempt's failure is reported; earlier ones are just logged.
			throw failedConnectionException;
		}

		return conn;
	}

	private static Connection openConnection() throws Exception {

		// Open connection with late binding properties
		String dbUser = SystemProperties.getRequired("dbUser");
		String dbPassword = SystemProperties.getRequired("dbPassword");
		String dbUrl = SystemProperties.getRequired("dbUrl");

		// The PostgreSQL driver is registered on every call, before the retry loop connects with
		// the late-bound properties.
		Driver driver = org.postgresql.Driver.class.newInstance();
		DriverManager.registerDriver(driver);
		Connection connection = openConnection(dbUser, dbPassword, dbUrl);
		connection.setAutoCommit(false);
		return connection;
	}

	static String getFilepath(long guid, SecureFileVersion sfv) throws SQLException {

		// if guid changes, then need to load blowfish key
		if (guid != theGuid) {
			theBlowfishPair = null;
			DataKey dataKey = findPrivateKeyByGuid(guid);
			if (dataKey != null) {
				BackupCiphers backupCiphers = dataKey.getBackupCiphers();
				theBlowfishPair = backupCiphers.getDefaultCipherPair128();
			}
			theGuid = guid;
		}

		// find filename
		String fileName = "";
		// Without a key, or when decryption throws CryptoException, the empty string is returned
		// instead of a path.
		if (theBlowfishPair != null) {
			try {
				BackupFile backupFile = sfv.getBackupFile().toBackupFile(theBlowfishPair);
				fileName = backupFile.getSourcePath();
			} catch (CryptoException nope) {
			}
		}
		return fileName;
	}

	/**
	 * Returns null for a null or empty path, otherwise the text after the last dot of the final
	 * name component. Examples: "/a/x.tar.gz" gives "gz", "/a/.bashrc" gives "bashrc", "/a/README"
	 * gives "".
	 */
	static String getFileSuffix(String path) {
		String suffix = null;
		if (path != null && !path.isEmpty()) {
			suffix = new File(path).getName();
			int idx = suffix.lastIndexOf(".");
			if (-1 == idx) {
				suffix = "";
			} else {
				suffix = suffix.substring(idx + 1);
			}
		}

		return suffix;
	}

	/**
	 * Visit all the files and output backup logic to the specified H2 database.
	 * 
	 * @param startingDir
	 * @param outputFile
	 */
	private static void outputToH2(File startingDir, String outputFile) throws ClassNotFoundException, SQLException, IOException, DebugException {

		// Loads the H2 driver so DriverManager can resolve the jdbc:h2 URL below.
		Class.forName("org.h2.Driver");

		String dbUser = SystemProperties.getRequired("analysisDbUser");
		String dbPassword = SystemProperties.getRequired("analysisDbPassword");
		// Defaults to 30 days when the property is absent.
		int expirationDays = SystemProperties.getOptionalInt("expirationDays", 30);

		// The output argument is used as the H2 database path, not as a plain file.
		Connection conn = DriverManager.getConnection("jdbc:h2:" + outputFile, dbUser, dbPassword);

		FileCounterJdbcVisitor visitor = new FileCounterJdbcVisitor(conn, PER_VERSION_STATS, expirationDays);
		try {
			new FileManifestVisitor(visitor).execute(startingDir, null, false, PER_VERSION_STATS, LOG_SECONDS);
		} finally {
			// finish and commit run even when the walk throws, so rows gathered so far are
			// committed; close runs even if they fail.
			try {
				visitor.finish();
				conn.commit();
			} finally {
				conn.close();
			}
		}
	}

	/**
	 * Visit all the files and output backup logic to the specified csv file.
	 * 
	 * @param startingDir
	 * @param outputFile
	 */
	private static void outputCsv(File startingDir, File outputFile) throws IOException, DebugException, SQLException {

		// FileWriter truncates any existing output file.
		BufferedWriter outputWriter = new BufferedWriter(new FileWriter(outputFile));
		FileCounterCsvVisitor visitor = new FileCounterCsvVisitor(outputWriter, PER_VERSION_STATS);

		// The header must match the row format the visitor writes, which perVersionStats also
		// decides.
		if (PER_VERSION_STATS) {
			visitor.outputLongHeader();
		} else {
			visitor.outputShortHeader();
		}

		try {
			new FileManifestVisitor(visitor).execute(startingDir, null, true, true, LOG_SECONDS);
			// finish runs only after a complete walk; the writer is closed either way.
			visitor.finish();
		} finally {
			outputWriter.close();
		}
	}

	public static void main(String[] args) {

		// Break-out if the command line arguments are missing
		if (args.length < 3) {
			System.out.println("Usage: java " + FileCounter.class.getName() + " <startingDir> <outputFilename> <logLevel>");
			System.out.println("Where: ");
			System.out.println("- startingDir => starting dir that includes multiple guid folders or a specific guid folder ");
			System.out.println("- logLevel => the Java logging level (OFF,SEVERE,WARNING,INFO,FINE,FINER,FINEST)");
			System.out.println("Required system properties: ");
			System.out.println("- dbUser => the db user");
			System.out.println("- dbPassword => the db pass");
			System.out.println("- dbUrl => the db jdbc url");
			System.out.println("Optional system properties: ");
			System.out.println("- numToCheck => the number to check in this run");
			System.out.println("- throttleRate => the throttler rate between 1 and 100 (100% means run the entire cycle)");
			System.out.println("- expirationDays => recalculate only guids not refreshed in this many days");

			System.exit(0);
		}

		File startingDir = new File(args[0]).getAbsoluteFile();
		File outputFile = new File(args[1]);
		Level lvl = Level.toLevel(args[2]);
		Layout42.configureConsoleOnly(lvl);
		// Read-only mode is set before any manifest or index file is opened by the walk.
		DataFile.setReadOnlyMode();
		BplusTreeIndexFile.setReadOnlyMode();

		try {
			// output to csv if requested
			{
				// Local flags pick the output: CSV is off and H2 is on, so the output argument is
				// passed on as an H2 path string.
				boolean OUTPUT_CSV = false;
				if (OUTPUT_CSV) {
					outputCsv(startingDir, outputFile);
				}
			}

			// output to jdbc if requested
			{
				boolean OUTPUT_TO_H2 = true;
				if (OUTPUT_TO_H2) {
					outputToH2(startingDir, args[1]);
				}
			}

		} catch (Exception ex) {
			// Any failure is logged with its stack trace and ends the process with status 1.
			log.error(ex.toString(), ex);
			System.exit(1);
		}
	}

}
