package com.renrilin.backup.manifest;

import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.io.path.FileId;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.Utf8;

/**
 * A backed-up file whose source path is kept encrypted: its UTF-8 bytes encrypted with the
 * owner's {@link Blowfish128} cipher.
 */
public class SecureBackupFile extends ABackupFile {

    private static final long serialVersionUID = 1L;

    private final byte[] encPathBytes;

    public SecureBackupFile(FileId fileId, FileId parentFileId, byte fileType, byte[] encPathBytes) {
        super(fileId, parentFileId, fileType);
        this.encPathBytes = encPathBytes;
    }

    public byte[] getEncPathBytes() {
        return encPathBytes;
    }

    /** @return the encrypted path in hex: the clear path needs the key, see toBackupFile */
    @Override
    public String getSourcePath() {
        return ByteArray.asHex(encPathBytes);
    }

    public BackupFile toBackupFile(ICipherPair cipher) throws CryptoException {
        String path = Utf8.newString(cipher.decrypt(encPathBytes));
        return new BackupFile(getFileId(), getParentFileId(), getFileType(), path);
    }
}
