/*
 * Backs up or restores one plain file or folder per instance. For backup, initBackupFile opens the
 * file and the caller then runs readBlock, compress and encrypt on each block, encrypt using the
 * key ciphers of the shared BackupHandlerEnv. For restore, initRestoreFile fixes the output path
 * and opens a partial file, then restoreBackupData is called once per block to decrypt with the
 * job's cipher, inflate, write and hash; after the last block it checks length and MD5 and renames
 * the partial file into place. init comes first because it registers the handler with the env, and
 * close undoes that.
 */
package com.renrilin.backup.handler;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreMetadata;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.utils.LangUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * The handler of plain files and folders: a file's bytes are cut into blocks, each compressed and
 * then encrypted; a restore decrypts and uncompresses them into a new file beside the restored
 * one, checks it against the backed-up length and checksum, and only then puts it in place.
 */
public class PlainFileHandler implements IBackupHandler {

	private static final Logger log = Logger.getLogger(PlainFileHandler.class.getName());

	/** Also FileManifest's handler id for a deleted version without history. */
	public static final short HANDLER_ID = 4;

	/**
	 * Appended to the output path to name the file a restore writes into, e.g. /r/home/a.txt is
	 * written as /r/home/a.txt.cprestore until every check passes, so an existing file is never
	 * half overwritten.
	 */
	private static final String PARTIAL_EXT = ".cprestore";

	private BackupHandlerEnv env;

	private Control control;

	private SecureFileVersion secureFileVersion;

	/**
	 * Set by initBackupFile, read by readBlock and closed and cleared by close.
	 */
	private InputStream backupIn;

	private FileVersion restoreFileVersion;

	private Blowfish128 restoreCipher;

	private File restoreOutputFile;

	private File partialFile;

	private OutputStream restoreOut;

	private MessageDigest restoreDigest;

	/**
	 * Bytes written so far; compared with the version's source length once the last block is in.
	 */
	private long numBytesRestored;

	/**
	 * Starts at the block count given to initRestoreFile and drops by one per block written;
	 * reaching zero ends the restore.
	 */
	private int numBlocksLeft;

	private boolean overwrite;

	public short getHandlerId() {
		return HANDLER_ID;
	}

	/**
	 * Registering with the env lets env.close() close a handler its caller left open; readBlock
	 * and encrypt also need env, so this must run before them.
	 */
	public void init(BackupHandlerEnv env, Control control, SecureFileVersion secureFileVersion) {
		this.env = env;
		this.control = control;
		this.secureFileVersion = secureFileVersion;
		env.opened(this);
	}

	public void initBackupFile(File file) throws IOException {
		backupIn = new FileInputStream(file);
	}

	public byte[] readBlock() throws IOException {
		// A fresh buffer of the block size each call, because the array is returned to the caller.
		// With 65536-byte blocks a 150000-byte file yields 65536, 65536, then an 18928-byte copy,
		// then null.
		byte[] block = new byte[env.getBlockSize()];
		int n = backupIn.readNBytes(block, 0, block.length);
		if (n <= 0)
			return null;
		if (n < block.length) {
			byte[] last = new byte[n];
			System.arraycopy(block, 0, last, 0, n);
			return last;
		}
		return block;
	}

	public byte[] compress(byte[] plainBytes) throws IOException {
		Deflater deflater = new Deflater();
		try {
			deflater.setInput(plainBytes);
			deflater.finish();
			// Starts at half the input plus 64 bytes; the stream grows if the data compresses
			// worse.
			ByteArrayOutputStream out = new ByteArrayOutputStream(plainBytes.length / 2 + 64);
			byte[] buf = new byte[8192];
			// finish() was called, so deflate drains the whole input across as many 8192-byte
			// chunks as needed.
			while (!deflater.finished()) {
				int n = deflater.deflate(buf);
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			deflater.end();
		}
	}

	public byte[] encrypt(byte[] bytes) throws IOException {
		// The env loads the ciphers from the entity's private key on first use; without a key this
		// throws, so no block leaves here unencrypted.
		BackupCiphers ciphers = env.getBackupCiphers();
		if (ciphers == null)
			throw new IOException("No private key to encrypt backup data with; " + env);
		try {
			return ciphers.getDefaultCipherPair128().encrypt(bytes);
		} catch (CryptoException e) {
			throw new IOException("Unable to encrypt backup data: " + e, e);
		}
	}

	/**
	 * Reverses compress and encrypt: decrypts with the job's cipher, then inflates into a buffer
	 * sized for one full block.
	 */
	private byte[] toPlainBytes(byte[] backupBytes) throws CryptoException, DataFormatException {
		byte[] compressed = restoreCipher.decrypt(backupBytes);
		Inflater inflater = new Inflater();
		try {
			inflater.setInput(compressed);
			ByteArrayOutputStream out = new ByteArrayOutputStream(env.getBlockSize());
			byte[] buf = new byte[8192];
			while (!inflater.finished()) {
				int n = inflater.inflate(buf);
				// Without this, truncated or dictionary-dependent data would keep inflate
				// returning 0 while never finished, looping forever.
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					throw new DataFormatException("Block data ends early");
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			inflater.end();
		}
	}

	/**
	 * The file goes to its original path, or below the job's restore path when it has one (the
	 * original path appended, e.g. restore path /r and file /home/a.txt give /r/home/a.txt).
	 */
	public void initRestoreFile(FileVersion fileVersion, RestoreJob restoreJob, int numBlocks,
			RestoreMetadata metadata) throws IOException {
		this.restoreFileVersion = fileVersion;
		this.restoreCipher = restoreJob.getCipher128();
		this.numBlocksLeft = numBlocks;
		this.overwrite = restoreJob.isOverwrite();
		String sourcePath = fileVersion.getBackupFile().getSourcePath();
		String restorePath = restoreJob.getRestorePath();
		// An empty or null restore path uses the source path as it stands.
		restoreOutputFile = LangUtils.hasValue(restorePath) ? new File(restorePath, sourcePath) : new File(sourcePath);
		// Folders return here, so partialFile, restoreOut and restoreDigest stay null;
		// restoreBackupData tests for a folder before it touches them.
		if (fileVersion.getBackupFile().isDirectory())
			return;
		File parent = restoreOutputFile.getAbsoluteFile().getParentFile();
		if (parent != null)
			parent.mkdirs();
		partialFile = new File(restoreOutputFile.getPath() + PARTIAL_EXT);
		restoreOut = new FileOutputStream(partialFile);
		try {
			restoreDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		numBytesRestored = 0;
	}

	public RestoreResult restoreBackupData(BackupData backupData) {
		String path = restoreFileVersion.getBackupFile().getSourcePath();
		try {
			// A ControlException from this ends the restore as an UNKNOWN problem and removes the
			// partial file.
			if (control != null)
				control.check();
			// A folder is done in one call: it is created if missing, whatever backupData holds.
			if (restoreFileVersion.getBackupFile().isDirectory()) {
				if (!restoreOutputFile.isDirectory() && !restoreOutputFile.mkdirs())
					return problem(path, RestoreResult.Problem.WRITE, "Unable to create folder " + restoreOutputFile);
				return done(path);
			}
			// A null backupData means a file without blocks, so nothing is written and the checks
			// below run at once, expecting a source length of 0.
			if (backupData != null) {
				byte[] plain;
				try {
					plain = toPlainBytes(backupData.getBackupBytes());
				} catch (CryptoException | DataFormatException e) {
					return problem(path, RestoreResult.Problem.DECRYPT, e.toString());
				}
				restoreOut.write(plain);
				restoreDigest.update(plain);
				numBytesRestored += plain.length;
				numBlocksLeft--;
			}
			// Returns null while blocks remain: with 3 blocks the first two calls leave 2 and 1
			// and return null, the third reaches 0 and finishes.
			if (backupData != null && numBlocksLeft > 0)
				return null;
			// Closed and cleared before the checks so the data is flushed and removePartial will
			// not close it twice.
			restoreOut.close();
			restoreOut = null;
			Version version = restoreFileVersion.getVersion();
			MD5Value checksum = new MD5Value(restoreDigest.digest());
			// The length must always match, the MD5 only when the version has a checksum; any
			// mismatch deletes the partial file and reports CHECKSUM.
			if (numBytesRestored != version.getSourceLength()
					|| (version.getSourceChecksum() != null && !version.getSourceChecksum().equals(checksum)))
				return problem(path, RestoreResult.Problem.CHECKSUM, "length=" + numBytesRestored + ", checksum=" + checksum);
			// An existing file is replaced only when the job allows overwriting; otherwise the
			// partial file is removed and the old file stays.
			if (restoreOutputFile.exists()) {
				if (!overwrite)
					return problem(path, RestoreResult.Problem.WRITE, "Exists, not overwritten: " + restoreOutputFile);
				restoreOutputFile.delete();
			}
			if (!partialFile.renameTo(restoreOutputFile))
				return problem(path, RestoreResult.Problem.WRITE, "Unable to rename to " + restoreOutputFile);
			// Cleared once renamed, so a later close has no partial file to delete.
			partialFile = null;
			// Gives the restored file the backed-up last-modified time.
			restoreOutputFile.setLastModified(version.getSourceLastModified());
			return done(path);
		} catch (ControlException e) {
			return problem(path, RestoreResult.Problem.UNKNOWN, "Stopped");
		} catch (IOException e) {
			log.log(Level.WARNING, "Exception restoring " + restoreOutputFile + ", " + e, e);
			return problem(path, RestoreResult.Problem.WRITE, e.toString());
		}
	}

	private RestoreResult done(String path) {
		return new RestoreResult(true, path);
	}

	/**
	 * Every failed outcome passes here: it logs, removes the partial file and returns a result
	 * with success false and the problem and detail set.
	 */
	private RestoreResult problem(String path, RestoreResult.Problem problem, String detail) {
		log.warning("File restore failed: " + problem + ", " + detail + ", file=" + restoreOutputFile);
		removePartial();
		RestoreResult result = new RestoreResult(false, path);
		result.setProblem(problem, detail);
		return result;
	}

	/**
	 * The stream is closed before the delete, and both fields are nulled so a second call, such as
	 * close after a failure, does nothing.
	 */
	private void removePartial() {
		if (restoreOut != null) {
			try {
				restoreOut.close();
			} catch (IOException e) {
				// being removed anyway
			}
			restoreOut = null;
		}
		if (partialFile != null) {
			partialFile.delete();
			partialFile = null;
		}
	}

	public File getRestoreOutputFile() {
		return restoreOutputFile;
	}

	public SecureFileVersion getSecureFileVersion() {
		return secureFileVersion;
	}

	/**
	 * Closes the backup stream, removes any unfinished restore output and deregisters from the
	 * env; env is null when init never ran.
	 */
	public void close() {
		if (backupIn != null) {
			try {
				backupIn.close();
			} catch (IOException e) {
				// nothing more to read
			}
			backupIn = null;
		}
		removePartial();
		if (env != null)
			env.closed(this);
	}

	@Override
	public String toString() {
		return "PlainFileHandler[" + (restoreOutputFile != null ? restoreOutputFile : secureFileVersion) + "]";
	}
}
