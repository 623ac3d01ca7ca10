/*
 * Answer to a GetAllVersionsMessage, pairing the query data it answers with the VersionSet found;
 * both go to BackupQueryResult as given.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * The answer to a GetAllVersionsMessage.
 */
public class GetAllVersionsResultMessage extends BackupQueryResult<VersionSet> {

    private static final long serialVersionUID = -4578411856724415680L;

    public GetAllVersionsResultMessage() {
    }

    public GetAllVersionsResultMessage(BackupQueryData backupQueryData, VersionSet versions) {
        super(backupQueryData, versions);
    }
}
