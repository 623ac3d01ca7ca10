package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.BackupQueryData;

/**
 * Asks what a file or folder of a backup holds.
 */
public class GetFileContentsMessage extends BackupQueryRequest {

    private static final long serialVersionUID = 6346194386536676976L;

    public GetFileContentsMessage() {
    }

    public GetFileContentsMessage(BackupQueryData backupQueryData) {
        super(backupQueryData);
    }
}
