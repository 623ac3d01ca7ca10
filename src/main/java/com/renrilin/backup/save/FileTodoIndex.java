package com.renrilin.backup.save;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.io.Byte;
import com.renrilin.io.path.FileId;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.Utf8;

import java.nio.ByteBuffer;

/**
 * A file waiting to be backed up, as a {@link FileTodoSet} entry.
 */
public class FileTodoIndex {

    private static final long HOUR = 60L * 60L * 1000L;

    private final BackupFile backupFile;

    private final boolean newFile;

    private final boolean deleted;

    private final boolean removed;

    private final long sourceLength;

    private final long sourceLastMod;

    public FileTodoIndex(BackupFile backupFile, boolean newFile, boolean deleted, boolean removed, long sourceLength,
            long sourceLastMod) {
        this.backupFile = backupFile;
        this.newFile = newFile;
        this.deleted = deleted;
        this.removed = removed;
        this.sourceLength = sourceLength;
        this.sourceLastMod = sourceLastMod;
    }

    /** A todo for a file that exists. */
    public static FileTodoIndex newIndex(BackupFile backupFile, boolean newFile, long sourceLength, long sourceLastMod) {
        return new FileTodoIndex(backupFile, newFile, false, false, sourceLength, sourceLastMod);
    }

    /**
     * The key that orders the todos in send order, 20 bytes: files modified in a later hour come
     * first; within an hour smaller files (by power of two) first; then by file id. The bytes
     * compare as signed bytes, so each unsigned priority byte is stored with its top bit flipped.
     */
    public static ByteArray getCompareKey(long sourceLastMod, long sourceLength, FileId fileId) {
        int hoursBefore = 0xFFFFFF - (int) Math.min(Math.max(sourceLastMod, 0L) / HOUR, 0xFFFFFFL);
        int sizeClass = 64 - Long.numberOfLeadingZeros(Math.max(sourceLength, 0L));
        ByteBuffer key = ByteBuffer.allocate(20);
        key.put((byte) ((hoursBefore >>> 16) ^ 0x80));
        key.put((byte) ((hoursBefore >>> 8) ^ 0x80));
        key.put((byte) (hoursBefore ^ 0x80));
        key.put((byte) (sizeClass ^ 0x80));
        key.put(fileId.array());
        return new ByteArray(key.array());
    }

    public ByteArray getCompareKey() {
        return getCompareKey(sourceLastMod, sourceLength, backupFile.getFileId());
    }

    /**
     * Puts newFile[1] state[1] (0 none, 1 deleted, 2 deleted and removed) sourceLength[8]
     * sourceLastMod[8] fileId[16] parentFileId[16] type[1] pathLen[2] path[pathLen] (UTF-8).
     *
     * @throws java.nio.BufferOverflowException if the entry does not fit
     */
    public void toBytes(ByteBuffer buffer) {
        byte[] path = Utf8.getBytes(backupFile.getSourcePath());
        if (path.length > Short.MAX_VALUE) {
            throw new IllegalArgumentException("Path too long to store, " + path.length + " bytes: " + this);
        }
        buffer.put(Byte.toByte(newFile));
        buffer.put((byte) (removed ? 2 : deleted ? 1 : 0));
        buffer.putLong(sourceLength);
        buffer.putLong(sourceLastMod);
        buffer.put(backupFile.getFileId().array());
        buffer.put(backupFile.getParentFileId().array());
        buffer.put(backupFile.getFileType());
        buffer.putShort((short) path.length);
        buffer.put(path);
    }

    public BackupFile getBackupFile() {
        return backupFile;
    }

    public FileId getFileId() {
        return backupFile.getFileId();
    }

    /** @return true for the file's deletion (its last version becomes a deleted one) */
    public boolean isDeleted() {
        return deleted;
    }

    /** @return true for a file to leave the archive altogether */
    public boolean isRemoved() {
        return removed;
    }

    public long getSourceLength() {
        return sourceLength;
    }

    public long getSourceLastMod() {
        return sourceLastMod;
    }

    public boolean isDirectory() {
        return backupFile.isDirectory();
    }

    @Override
    public String toString() {
        return "FileTodoIndex[" + backupFile + ", newFile=" + newFile + ", deleted=" + deleted + ", removed="
                + removed + ", sourceLength=" + sourceLength + ", sourceLastMod=" + sourceLastMod + "]";
    }
}
