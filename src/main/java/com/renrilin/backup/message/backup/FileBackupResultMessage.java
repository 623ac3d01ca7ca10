/*
 * Pairs the SecureFileVersion from a FileBackupDoneMessage with an ok flag and sends both back to
 * the backup computer's side. Echoing the version tells the receiver which version the answer is
 * for.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.messaging.message.Message;

/**
 * The answer to FileBackupDoneMessage: whether the archive stored the version.
 */
public class FileBackupResultMessage extends Message implements IBackupTargetMessage {

    private static final long serialVersionUID = 72279067107967728L;

    private SecureFileVersion fileVersion;

    private boolean ok;

    /**
     * Leaves fileVersion null and ok false.
     */
    public FileBackupResultMessage() {
    }

    public FileBackupResultMessage(SecureFileVersion fileVersion, boolean ok) {
        this.fileVersion = fileVersion;
        this.ok = ok;
    }

    public SecureFileVersion getFileVersion() {
        return fileVersion;
    }

    /**
     * Returns false both when the archive did not store the version and after the no-argument
     * constructor.
     */
    public boolean isOk() {
        return ok;
    }
}
