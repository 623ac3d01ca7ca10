/*
 * Returns the query's own BackupQueryData with the SecureFileVersionSet found, so the asking side
 * can match this answer to its query. The query data can also carry an error code.
 */
package com.renrilin.backup.message.query;

import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.messaging.message.Message;

/**
 * The answer to SearchFileVersionsMessage.
 */
public class SearchFileVersionsResultMessage extends Message implements IBackupTargetMessage {

    private static final long serialVersionUID = 5495799127505672047L;

    private BackupQueryData backupQueryData;

    /**
     * The constructor stores this without checks, so whether it may be null next to an error code
     * is up to the sender.
     */
    private SecureFileVersionSet fileVersionSet;

    public SearchFileVersionsResultMessage() {
    }

    public SearchFileVersionsResultMessage(BackupQueryData backupQueryData, SecureFileVersionSet fileVersionSet) {
        this.backupQueryData = backupQueryData;
        this.fileVersionSet = fileVersionSet;
    }

    public BackupQueryData getBackupQueryData() {
        return backupQueryData;
    }

    public SecureFileVersionSet getFileVersionSet() {
        return fileVersionSet;
    }
}
