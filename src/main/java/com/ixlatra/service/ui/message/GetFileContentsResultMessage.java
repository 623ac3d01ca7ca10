/*
 * The service's reply that carries a backup's FileContents. It also carries the BackupQueryData of
 * the request it answers, and both are handed to the BackupQueryResult base.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * The answer to a GetFileContentsMessage.
 */
public class GetFileContentsResultMessage extends BackupQueryResult<FileContents> {

    private static final long serialVersionUID = -4385377604818605284L;

    public GetFileContentsResultMessage() {
    }

    public GetFileContentsResultMessage(BackupQueryData backupQueryData, FileContents contents) {
        super(backupQueryData, contents);
    }
}
