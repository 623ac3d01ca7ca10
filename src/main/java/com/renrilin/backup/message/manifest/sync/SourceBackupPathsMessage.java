package com.renrilin.backup.message.manifest.sync;

import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.messaging.message.Message;

/**
 * The backup computer's selected paths (encrypted) and version retention policy, with the time they
 * last changed; sent when validation found the archive's copy out of date.
 */
public class SourceBackupPathsMessage extends Message implements IBackupSourceSyncMessage {

    private static final long serialVersionUID = -873761448726007549L;

    private SecurePathSet paths;

    private RetentionPolicy retentionPolicy;

    private long pathsLastModified;

    public SourceBackupPathsMessage() {
    }

    /**
     * @param paths null when the backup computer has no key to encrypt them with
     * @param retentionPolicy null for none
     */
    public SourceBackupPathsMessage(SecurePathSet paths, RetentionPolicy retentionPolicy, long pathsLastModified) {
        this.paths = paths;
        this.retentionPolicy = retentionPolicy;
        this.pathsLastModified = pathsLastModified;
    }

    public SecurePathSet getPaths() {
        return paths;
    }

    public RetentionPolicy getRetentionPolicy() {
        return retentionPolicy;
    }

    public long getPathsLastModified() {
        return pathsLastModified;
    }
}
