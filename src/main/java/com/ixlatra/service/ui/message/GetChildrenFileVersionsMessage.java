package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.BackupQueryData;

/**
 * Asks for the file versions in a folder of a backup.
 */
public class GetChildrenFileVersionsMessage extends BackupQueryRequest {

    private static final long serialVersionUID = 3549372706598078361L;

    public GetChildrenFileVersionsMessage() {
    }

    public GetChildrenFileVersionsMessage(BackupQueryData backupQueryData) {
        super(backupQueryData);
    }
}
