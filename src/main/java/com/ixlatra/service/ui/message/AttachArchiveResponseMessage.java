package com.ixlatra.service.ui.message;

import com.renrilin.backup.manifest.BackupServerProperties;

/**
 * The answer to an AttachArchiveRequestMessage; it names the archive that was in use before, if
 * any, with its size.
 */
public class AttachArchiveResponseMessage extends ServiceResponseMessage {

    private static final long serialVersionUID = 516512832786207154L;

    private BackupServerProperties originalArchive;

    public BackupServerProperties getOriginalArchive() {
        return originalArchive;
    }

    public void setOriginalArchive(BackupServerProperties originalArchive) {
        this.originalArchive = originalArchive;
    }
}
