package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.BackupQueryData;

/**
 * Asks for all versions of a file in a backup.
 */
public class GetAllVersionsMessage extends BackupQueryRequest {

    private static final long serialVersionUID = 7534089538968389337L;

    public GetAllVersionsMessage() {
    }

    public GetAllVersionsMessage(BackupQueryData backupQueryData) {
        super(backupQueryData);
    }
}
