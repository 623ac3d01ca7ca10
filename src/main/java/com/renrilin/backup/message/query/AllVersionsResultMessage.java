/*
 * Returns a VersionSet to the backup computer's side, together with the BackupQueryData of the
 * GetAllVersionsMessage it answers.
 */
package com.renrilin.backup.message.query;

import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.messaging.message.Message;

/**
 * The answer to GetAllVersionsMessage.
 */
public class AllVersionsResultMessage extends Message implements IBackupTargetMessage {

    private static final long serialVersionUID = -5503347563068395575L;

    private BackupQueryData backupQueryData;

    private VersionSet versionSet;

    /**
     * Leaves both fields null.
     */
    public AllVersionsResultMessage() {
    }

    /**
     * Both references are stored as given. The query data travels back with the result, which ties
     * this answer to its query.
     */
    public AllVersionsResultMessage(BackupQueryData backupQueryData, VersionSet versionSet) {
        this.backupQueryData = backupQueryData;
        this.versionSet = versionSet;
    }

    public BackupQueryData getBackupQueryData() {
        return backupQueryData;
    }

    public VersionSet getVersionSet() {
        return versionSet;
    }
}
