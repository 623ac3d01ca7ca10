package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.BackupQueryData;

/**
 * Searches the file versions of a backup whose paths match a regular expression; the key opens
 * the backup's paths.
 */
public class SearchFileVersionsMessage extends BackupQueryRequest {

    private static final long serialVersionUID = -7328176294862887854L;

    private String searchRegex;

    private byte[] privateKey;

    public SearchFileVersionsMessage() {
    }

    public SearchFileVersionsMessage(BackupQueryData backupQueryData, String searchRegex, byte[] privateKey) {
        super(backupQueryData);
        this.searchRegex = searchRegex;
        this.privateKey = privateKey;
    }

    public String getSearchRegex() {
        return searchRegex;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }

    @Override
    public String toString() {
        return super.toString() + "[searchRegex=" + searchRegex + "]";
    }
}
