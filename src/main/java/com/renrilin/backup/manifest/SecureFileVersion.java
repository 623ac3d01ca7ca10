/*
 * Pairs a backed-up file whose path is encrypted with one of its versions, as the archive stores
 * them. File id and type come from the wrapped backup file, and a clear FileVersion is made only
 * when a cipher is supplied to decrypt the path.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.CryptoException;
import com.renrilin.io.path.FileId;
import com.renrilin.os.file.FileStat;

import java.io.Serializable;

/**
 * A version of a backed-up file whose path is encrypted, as the archive stores it.
 */
public class SecureFileVersion implements IFileVersion, Serializable {

    private static final long serialVersionUID = 1L;

    private final SecureBackupFile backupFile;

    private final Version version;

    public SecureFileVersion(SecureBackupFile backupFile, Version version) {
        this.backupFile = backupFile;
        this.version = version;
    }

    @Override
    public SecureBackupFile getBackupFile() {
        return backupFile;
    }

    @Override
    public Version getVersion() {
        return version;
    }

    public FileId getFileId() {
        return backupFile.getFileId();
    }

    public boolean isDirectory() {
        return backupFile.isDirectory();
    }

    public boolean isFile() {
        // Compares the stored type byte with FileStat.TYPE_FILE directly, while the directory test
        // is left to the backup file.
        return backupFile.getFileType() == FileStat.TYPE_FILE;
    }

    /**
     * Decryption is done by the backup file; a wrong key or bad bytes surface as the
     * CryptoException.
     */
    public FileVersion toFileVersion(Blowfish128 cipher) throws CryptoException {
        return new FileVersion(backupFile.toBackupFile(cipher), version);
    }

    @Override
    public String toFMFRecordString() {
        // The record carries only the byte length of the encrypted path, not the path itself,
        // followed by the version's CSV fields.
        return backupFile.getFileId() + "," + backupFile.getParentFileId() + "," + backupFile.getFileType() + ","
                + backupFile.getEncPathBytes().length + "," + version.toCsv();
    }

    @Override
    public String toString() {
        return "SecureFileVersion[" + backupFile + ", " + version + "]";
    }
}
