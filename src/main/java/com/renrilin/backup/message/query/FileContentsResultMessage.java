/*
 * Returns the FileContents found for a query to the backup computer's side, together with the
 * BackupQueryData of the GetFileContentsMessage it answers.
 */
package com.renrilin.backup.message.query;

import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.messaging.message.Message;

/**
 * The answer to GetFileContentsMessage.
 */
public class FileContentsResultMessage extends Message implements IBackupTargetMessage {

    private static final long serialVersionUID = 4345426893623684306L;

    private BackupQueryData backupQueryData;

    private FileContents fileContents;

    /**
     * Leaves both fields null, so both getters return null.
     */
    public FileContentsResultMessage() {
    }

    /**
     * Both references are stored as given. The echoed query data ties this result to its request.
     */
    public FileContentsResultMessage(BackupQueryData backupQueryData, FileContents fileContents) {
        this.backupQueryData = backupQueryData;
        this.fileContents = fileContents;
    }

    public BackupQueryData getBackupQueryData() {
        return backupQueryData;
    }

    public FileContents getFileContents() {
        return fileContents;
    }
}
