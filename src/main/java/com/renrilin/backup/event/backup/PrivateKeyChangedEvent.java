package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * The private key of an archive changed; match tells whether it matches the archive's key.
 */
public class PrivateKeyChangedEvent extends ABackupEntityEvent {

    private final boolean match;

    private final String manifestPath;

    public PrivateKeyChangedEvent(BackupEntity backupEntity, boolean match, String manifestPath) {
        super(backupEntity);
        this.match = match;
        this.manifestPath = manifestPath;
    }

    /** @return true if the new key matches the key the archive was made with */
    public boolean isMatch() {
        return match;
    }

    public String getManifestPath() {
        return manifestPath;
    }

    @Override
    public String toString() {
        return "PrivateKeyChangedEvent[" + getBackupEntity() + ", match=" + match + ", manifestPath="
            + manifestPath + "]";
    }
}
