/*
 * Pairs the query's BackupQueryData with the ids of files a search found, so the archive answers
 * only for those ids; the getters return both references as they were stored.
 */
package com.renrilin.backup.message.query;

import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.io.path.FileId;
import com.renrilin.messaging.message.Message;

import java.util.Collection;

/**
 * Asks the archive for the versions of the files found by a search (by their ids). Answered with
 * SearchFileVersionsResultMessage.
 */
public class SearchFileVersionsMessage extends Message implements IBackupSourceMessage {

    private static final long serialVersionUID = 7885770868817590017L;

    private BackupQueryData backupQueryData;

    /**
     * This is the caller's own collection, not a copy, so later changes to it show through
     * getFileIds.
     */
    private Collection<FileId> fileIds;

    /**
     * Leaves both the query and the ids null.
     */
    public SearchFileVersionsMessage() {
    }

    public SearchFileVersionsMessage(BackupQueryData backupQueryData, Collection<FileId> fileIds) {
        this.backupQueryData = backupQueryData;
        this.fileIds = fileIds;
    }

    public BackupQueryData getBackupQueryData() {
        return backupQueryData;
    }

    public Collection<FileId> getFileIds() {
        return fileIds;
    }
}
