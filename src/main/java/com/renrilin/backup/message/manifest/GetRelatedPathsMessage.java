package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.messaging.message.Message;

/**
 * Asks the archive's side for the encrypted paths of another source's archive of the same user. Answered with
 * RelatedPathsMessage batches.
 */
public class GetRelatedPathsMessage extends Message implements IBackupSourceMessage {

    private static final long serialVersionUID = 7604478921103753789L;

    private long sourceId;

    public GetRelatedPathsMessage() {
    }

    public GetRelatedPathsMessage(long sourceId) {
        this.sourceId = sourceId;
    }

    public long getSourceId() {
        return sourceId;
    }
}
