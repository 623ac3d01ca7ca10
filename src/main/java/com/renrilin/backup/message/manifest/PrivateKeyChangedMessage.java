package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.crypto.MD5Value;
import com.renrilin.messaging.message.Message;

/**
 * Tells the archive's side the checksum of the private key the backup computer now uses.
 */
public class PrivateKeyChangedMessage extends Message implements IBackupSourceMessage {

    private static final long serialVersionUID = 1135102258795231259L;

    private MD5Value privateKeyChecksum;

    public PrivateKeyChangedMessage() {
    }

    public PrivateKeyChangedMessage(MD5Value privateKeyChecksum) {
        this.privateKeyChecksum = privateKeyChecksum;
    }

    public MD5Value getPrivateKeyChecksum() {
        return privateKeyChecksum;
    }
}
