package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.CompressionIOException;
import com.renrilin.io.path.FileId;
import com.renrilin.utils.Utf8;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * All the versions of one file, oldest first, as stored (deflated) in the history data file.
 * <p/>
 * Bytes before compression: fileId[16], numVersions[4], then per version: version[41],
 * handlerId[2], metadataBlockNumber[8], numBlocks[4], blockNumber[8] * numBlocks.
 */
public class FileHistory {

    private final FileId fileId;

    private final ArrayList<VersionData> versionDatas = new ArrayList<VersionData>();

    public FileHistory(FileId fileId) {
        this.fileId = fileId;
    }

    /**
     * @param bytes as made by toBytes()
     */
    public FileHistory(byte[] bytes) throws CompressionIOException {
        ByteBuffer buffer = inflate(bytes);
        try {
            fileId = new FileId(MD5Value.getMD5Bytes(buffer));
            int numVersions = buffer.getInt();
            for (int i = 0; i < numVersions; i++) {
                Version version = new Version(buffer);
                short handlerId = buffer.getShort();
                long metadataBlockNumber = buffer.getLong();
                long[] blocks = new long[buffer.getInt()];
                for (int b = 0; b < blocks.length; b++) {
                    blocks[b] = buffer.getLong();
                }
                versionDatas.add(new VersionData(version, handlerId, metadataBlockNumber, blocks));
            }
        } catch (RuntimeException e) {
            throw new CompressionIOException("Invalid file history bytes, " + e, e);
        }
    }

    /** @return the uncompressed bytes; a buffer positioned at the start */
    static ByteBuffer inflate(byte[] bytes) throws CompressionIOException {
        try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(bytes))) {
            return ByteBuffer.wrap(in.readAllBytes());
        } catch (IOException e) {
            throw new CompressionIOException("Exception decompressing file history, " + e, e);
        }
    }

    /** @return the compressed bytes, positioned at the start, ready to write */
    public ByteBuffer toBytes() {
        int size = 16 + 4;
        for (VersionData vd : versionDatas) {
            size += Version.SIZE + 2 + 8 + 4 + 8 * vd.getBlockNumbers().length;
        }
        ByteBuffer buffer = ByteBuffer.allocate(size);
        buffer.put(fileId.array());
        buffer.putInt(versionDatas.size());
        for (VersionData vd : versionDatas) {
            vd.toVersionBytes(buffer);
            buffer.putShort(vd.getHandlerId());
            buffer.putLong(vd.getMetadataBlockNumber());
            buffer.putInt(vd.getBlockNumbers().length);
            for (long block : vd.getBlockNumbers()) {
                buffer.putLong(block);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(size / 2 + 16);
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
            deflater.write(buffer.array());
        } catch (IOException e) {
            throw new IllegalStateException(e); // in memory, cannot happen
        }
        return ByteBuffer.wrap(out.toByteArray());
    }

    /** @return the newest version, null when there is none */
    public VersionData getLastVersionData() {
        return versionDatas.isEmpty() ? null : versionDatas.get(versionDatas.size() - 1);
    }

    /**
     * Adds the version in timestamp order; it replaces a version with the same timestamp.
     */
    public void addVersionData(VersionData versionData) {
        int i = versionDatas.size();
        while (i > 0 && versionDatas.get(i - 1).getTimestamp() > versionData.getTimestamp()) {
            i--;
        }
        if (i > 0 && versionDatas.get(i - 1).getTimestamp() == versionData.getTimestamp()) {
            versionDatas.set(i - 1, versionData);
        } else {
            versionDatas.add(i, versionData);
        }
    }

    /**
     * Records the file's deletion: a version without data.
     *
     * @param version a deleted version
     */
    public VersionData addDeletedVersionData(Version version, short handlerId) {
        VersionData vd = new VersionData(version, handlerId, -1, new long[0]);
        addVersionData(vd);
        return vd;
    }

    /** Drops the versions with the timestamps of the given ones. */
    public void removeVersionDatas(Collection<? extends Version> versions) {
        for (Version v : versions) {
            for (int i = versionDatas.size() - 1; i >= 0; i--) {
                if (versionDatas.get(i).getTimestamp() == v.getTimestamp()) {
                    versionDatas.remove(i);
                }
            }
        }
    }

    /** @return the data block numbers of every version, the metadata blocks among them */
    public Set<Long> getAllBlockNumbers() {
        Set<Long> blocks = new HashSet<Long>();
        for (VersionData vd : versionDatas) {
            for (long block : vd.getBlockNumbers()) {
                blocks.add(block);
            }
            if (vd.getMetadataBlockNumber() >= 0) {
                blocks.add(vd.getMetadataBlockNumber());
            }
        }
        return blocks;
    }

    /** @return a copy of the versions, oldest first */
    public ArrayList<VersionData> getAllVersionDatas() {
        return new ArrayList<VersionData>(versionDatas);
    }

    /** @return the data block numbers of the version with that timestamp, none if there is no such version */
    public long[] getBlockList(long versionTimestamp) {
        for (VersionData vd : versionDatas) {
            if (vd.getTimestamp() == versionTimestamp) {
                return vd.getBlockNumbers().clone();
            }
        }
        return new long[0];
    }

    /** Writes the history as text, one version a line. */
    public void dump(OutputStream out) throws IOException {
        StringBuilder b = new StringBuilder();
        b.append("FileHistory fileId=").append(fileId).append(", #versions=").append(versionDatas.size()).append('\n');
        for (VersionData vd : versionDatas) {
            b.append("  ").append(vd).append('\n');
        }
        out.write(Utf8.getBytes(b.toString()));
    }

    @Override
    public String toString() {
        return "FileHistory[fileId=" + fileId + ", versionDatas=" + versionDatas + "]";
    }
}
