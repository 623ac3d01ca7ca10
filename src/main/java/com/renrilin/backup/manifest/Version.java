package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * One backed-up state of a file, stored in 41 bytes: backup timestamp[8], source last modified[8],
 * source length[8], source checksum[16] (zeros for none), file type[1]. A deleted version sets
 * the top bit of the type byte. A version is known by its backup timestamp.
 */
public class Version implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int SIZE = 41;

    private static final byte DELETED_FLAG = (byte) 0x80;

    private long timestamp;

    private long sourceLastModified;

    private final long sourceLength;

    private final MD5Value sourceChecksum;

    private final byte fileType;

    private boolean deleted;

    /**
     * @param sourceChecksum null for none
     */
    public Version(long timestamp, long sourceLastModified, long sourceLength, MD5Value sourceChecksum, byte fileType) {
        this.timestamp = timestamp;
        this.sourceLastModified = sourceLastModified;
        this.sourceLength = sourceLength;
        this.sourceChecksum = sourceChecksum == null ? MD5Value.NULL : sourceChecksum;
        this.fileType = fileType;
    }

    /** Reads the next 41 bytes of the buffer. */
    public Version(ByteBuffer buffer) {
        this.timestamp = buffer.getLong();
        this.sourceLastModified = buffer.getLong();
        this.sourceLength = buffer.getLong();
        this.sourceChecksum = new MD5Value(MD5Value.getMD5Bytes(buffer));
        byte type = buffer.get();
        this.deleted = (type & DELETED_FLAG) != 0;
        this.fileType = (byte) (type & ~DELETED_FLAG);
    }

    /** A copy of the other version's fields. */
    protected Version(Version other) {
        this(other.timestamp, other.sourceLastModified, other.sourceLength, other.sourceChecksum, other.fileType);
        this.deleted = other.deleted;
    }

    /** Puts the 41 bytes into the buffer. */
    public void toVersionBytes(ByteBuffer buffer) {
        buffer.putLong(timestamp);
        buffer.putLong(sourceLastModified);
        buffer.putLong(sourceLength);
        buffer.put(sourceChecksum.array());
        buffer.put(deleted ? (byte) (fileType | DELETED_FLAG) : fileType);
    }

    public byte[] toVersionBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(SIZE);
        toVersionBytes(buffer);
        return buffer.array();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getSourceLastModified() {
        return sourceLastModified;
    }

    public void setSourceLastModified(long sourceLastModified) {
        this.sourceLastModified = sourceLastModified;
    }

    public long getSourceLength() {
        return sourceLength;
    }

    /** @return the checksum, MD5Value.NULL when there is none */
    public MD5Value getSourceChecksum() {
        return sourceChecksum;
    }

    public byte getFileType() {
        return fileType;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /** Marks the version as the file's deletion, found by the backup at the given time. */
    public void deleted(long timestamp) {
        this.timestamp = timestamp;
        this.deleted = true;
    }

    /** versionTimestamp,sourceLastModified,sourceLength,sourceChecksum,fileType */
    String toCsv() {
        return timestamp + "," + sourceLastModified + "," + sourceLength + "," + sourceChecksum + "," + fileType;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + toCsv() + (deleted ? ", DELETED" : "") + "]";
    }
}
