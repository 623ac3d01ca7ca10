package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.crypto.MD5Value;
import com.renrilin.messaging.message.Message;

/**
 * Asks the archive's side whether the backup computer's cache manifest agrees with the archive: the checksum of its
 * transaction log, its last block number, the checksum of its identity properties and when its backup paths last
 * changed. Answered with ValidateManifestResultMessage.
 */
public class ValidateManifestMessage extends Message implements IBackupSourceMessage {

    private static final long serialVersionUID = -4469267231111189428L;

    private MD5Value txChecksum;

    private long lastBlockNum;

    private MD5Value propertiesChecksum;

    private long pathsLastModified;

    private boolean selectedForBackup;

    public ValidateManifestMessage() {
    }

    public ValidateManifestMessage(MD5Value txChecksum, long lastBlockNum, MD5Value propertiesChecksum,
        long pathsLastModified, boolean selectedForBackup) {
        this.txChecksum = txChecksum;
        this.lastBlockNum = lastBlockNum;
        this.propertiesChecksum = propertiesChecksum;
        this.pathsLastModified = pathsLastModified;
        this.selectedForBackup = selectedForBackup;
    }

    public MD5Value getTxChecksum() {
        return txChecksum;
    }

    public long getLastBlockNum() {
        return lastBlockNum;
    }

    public MD5Value getPropertiesChecksum() {
        return propertiesChecksum;
    }

    public long getPathsLastModified() {
        return pathsLastModified;
    }

    public boolean isSelectedForBackup() {
        return selectedForBackup;
    }
}
