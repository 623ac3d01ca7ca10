package com.renrilin.backup.manifest;

import com.renrilin.io.CompressionIOException;

/**
 * The versions of a file read from its stored {@link FileHistory} bytes.
 */
public class VersionHistory {

    private final FileHistory history;

    public VersionHistory(byte[] bytes) throws CompressionIOException {
        history = new FileHistory(bytes);
    }

    @Override
    public String toString() {
        return "VersionHistory[" + history + "]";
    }
}
