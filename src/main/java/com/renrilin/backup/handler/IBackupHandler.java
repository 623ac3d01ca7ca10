package com.renrilin.backup.handler;

import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreMetadata;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.backup.save.BackupData;
import com.renrilin.io.Control;

import java.io.File;
import java.io.IOException;

/**
 * Turns one kind of file into backup blocks and back: reads it for backup block by block and
 * stores each block's bytes (compressed or not, encrypted), and on restore writes the blocks back
 * into a file. Instances come from BackupHandlerFactory by handler id, one per file.
 */
public interface IBackupHandler {

	/** @return the id the file's versions are stored with, so a restore gets this handler back */
	short getHandlerId();

	void init(BackupHandlerEnv env, Control control, SecureFileVersion secureFileVersion);

	/** Opens the file for backup. */
	void initBackupFile(File file) throws IOException;

	/** @return the next block of the file's plain bytes, null at its end */
	byte[] readBlock() throws IOException;

	/** @return the block compressed, or as it is for a handler that does not compress */
	byte[] compress(byte[] plainBytes) throws IOException;

	/** @return the (compressed) block encrypted, as it is stored */
	byte[] encrypt(byte[] bytes) throws IOException;

	/** Opens the file the version is restored into. */
	void initRestoreFile(FileVersion fileVersion, RestoreJob restoreJob, int numBlocks, RestoreMetadata metadata)
			throws IOException;

	/**
	 * @param backupData the next block, null for a file without blocks
	 * @return the outcome once the file is done, null while blocks are still to come
	 */
	RestoreResult restoreBackupData(BackupData backupData);

	File getRestoreOutputFile();

	SecureFileVersion getSecureFileVersion();

	/** Releases the file; a restore not done leaves no output file. */
	void close();
}
