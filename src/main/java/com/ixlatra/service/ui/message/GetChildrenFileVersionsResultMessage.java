/*
 * Answer to a GetChildrenFileVersionsMessage, pairing the folder query's data with the
 * SecureFileVersionSet found; both go to BackupQueryResult as given, and the class adds no state.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * The answer to a GetChildrenFileVersionsMessage.
 */
public class GetChildrenFileVersionsResultMessage extends BackupQueryResult<SecureFileVersionSet> {

    private static final long serialVersionUID = 5522008658913280240L;

    public GetChildrenFileVersionsResultMessage() {
    }

    public GetChildrenFileVersionsResultMessage(BackupQueryData backupQueryData, SecureFileVersionSet fileVersions) {
        super(backupQueryData, fileVersions);
    }
}
