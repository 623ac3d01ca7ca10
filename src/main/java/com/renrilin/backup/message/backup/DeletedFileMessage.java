/*
 * Carries one SecureFileVersion from the backup computer's side to the archive's side, which keeps
 * it as the deleted version of that file.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.messaging.message.Message;

/**
 * A file was deleted: store its deleted version.
 */
public class DeletedFileMessage extends Message implements IBackupSourceMessage {

    private static final long serialVersionUID = 7467858802840232974L;

    private SecureFileVersion fileVersion;

    /**
     * Leaves fileVersion null, so getFileVersion returns null.
     */
    public DeletedFileMessage() {
    }

    public DeletedFileMessage(SecureFileVersion fileVersion) {
        this.fileVersion = fileVersion;
    }

    public SecureFileVersion getFileVersion() {
        return fileVersion;
    }
}
