/*
 * Carries one batch of a reply to GetRelatedPathsMessage from the archive's side to the backup
 * computer's side. The sourceId field ties the batch to the source that was asked about, and a
 * batch with done set ends the reply.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.manifest.SecureBackupFilePaths;
import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.messaging.message.Message;

import java.util.Collection;

/**
 * A batch of the encrypted paths of a related source's archive; done marks the last batch.
 */
public class RelatedPathsMessage extends Message implements IBackupTargetMessage {

    private static final long serialVersionUID = -422101528482440569L;

    /**
     * Echoes the source id from the request, so batches for different sources can be told apart.
     */
    private long sourceId;

    private Collection<SecureBackupFilePaths.BackupFilePathData> data;

    private boolean done;

    public RelatedPathsMessage() {
    }

    /**
     * Keeps the given collection itself rather than a copy, so changing that collection after
     * construction changes the message's data.
     */
    public RelatedPathsMessage(long sourceId, Collection<SecureBackupFilePaths.BackupFilePathData> data, boolean done) {
        this.sourceId = sourceId;
        this.data = data;
        this.done = done;
    }

    public long getSourceId() {
        return sourceId;
    }

    public Collection<SecureBackupFilePaths.BackupFilePathData> getData() {
        return data;
    }

    public boolean isDone() {
        return done;
    }
}
