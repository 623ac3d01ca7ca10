package com.renrilin.backup.message.manifest.sync;

import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.messaging.message.Message;

import java.util.ArrayList;

/**
 * A batch of the archive's file manifest for a replace: each file's latest version and its file
 * history bytes (as FileHistory.toBytes gives them).
 */
public class ReplaceManifestDataMessage extends Message implements IBackupTargetSyncMessage {

    private static final long serialVersionUID = -3785917365136428621L;

    private ArrayList<SecureFileVersion> fileVersions;

    private ArrayList<byte[]> fileHistories;

    public ReplaceManifestDataMessage() {
    }

    public ReplaceManifestDataMessage(ArrayList<SecureFileVersion> fileVersions, ArrayList<byte[]> fileHistories) {
        this.fileVersions = fileVersions;
        this.fileHistories = fileHistories;
    }

    public ArrayList<SecureFileVersion> getFileVersions() {
        return fileVersions;
    }

    public ArrayList<byte[]> getFileHistories() {
        return fileHistories;
    }

    @Override
    public String toString() {
        return "ReplaceManifestDataMessage[#files=" + fileVersions.size() + "]";
    }
}
