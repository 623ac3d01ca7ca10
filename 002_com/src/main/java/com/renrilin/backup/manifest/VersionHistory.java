package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.CompressionIOException;
import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * The versions of a file read from its stored {@link FileHistory} bytes, without the block data.
 */
public class VersionHistory {

    private final FileId fileId;

    private final ArrayList<Version> versions = new ArrayList<Version>();

    public VersionHistory(byte[] bytes) throws CompressionIOException {
        ByteBuffer buffer = FileHistory.inflate(bytes);
        try {
            fileId = new FileId(MD5Value.getMD5Bytes(buffer));
            int numVersions = buffer.getInt();
            for (int i = 0; i < numVersions; i++) {
                versions.add(new Version(buffer));
                // skip handlerId and metadataBlockNumber, then the block numbers
                buffer.position(buffer.position() + 2 + 8);
                int numBlocks = buffer.getInt();
                buffer.position(buffer.position() + 8 * numBlocks);
            }
        } catch (RuntimeException e) {
            throw new CompressionIOException("Invalid file history bytes, " + e, e);
        }
    }

    @Override
    public String toString() {
        return "VersionHistory[fileId=" + fileId + ", versions=" + versions + "]";
    }
}
