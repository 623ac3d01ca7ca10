/*
 * Carries one BackupSourceIdentityProperties from the backup computer's side to the archive's
 * side. As an IBackupSourceSyncMessage it goes through the sync handling rather than the plain
 * backup message path.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.messaging.message.Message;

/**
 * The backup computer's identity, sent when validation found the archive's copy out of date.
 */
public class SourceIdentityPropertiesMessage extends Message implements IBackupSourceSyncMessage {

    private static final long serialVersionUID = -5119708768830466277L;

    private BackupSourceIdentityProperties properties;

    /**
     * Leaves properties null, so getProperties returns null.
     */
    public SourceIdentityPropertiesMessage() {
    }

    public SourceIdentityPropertiesMessage(BackupSourceIdentityProperties properties) {
        this.properties = properties;
    }

    public BackupSourceIdentityProperties getProperties() {
        return properties;
    }
}
