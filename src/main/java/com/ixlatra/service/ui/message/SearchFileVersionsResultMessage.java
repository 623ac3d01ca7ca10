/*
 * Returns the matching file versions as a SecureFileVersionSet, paired with the BackupQueryData of
 * the search it answers so the client can tell replies apart.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * The answer to a SearchFileVersionsMessage.
 */
public class SearchFileVersionsResultMessage extends BackupQueryResult<SecureFileVersionSet> {

    private static final long serialVersionUID = -3163833756836021677L;

    public SearchFileVersionsResultMessage() {
    }

    public SearchFileVersionsResultMessage(BackupQueryData backupQueryData, SecureFileVersionSet fileVersions) {
        super(backupQueryData, fileVersions);
    }
}
