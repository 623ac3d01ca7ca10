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

    private int numFiles;

    public ReplaceManifestDataMessage() {
    }

    /**
     * @param numFiles the files of the whole file manifest, for the progress
     */
    public ReplaceManifestDataMessage(ArrayList<SecureFileVersion> fileVersions, ArrayList<byte[]> fileHistories,
        int numFiles) {
        this.fileVersions = fileVersions;
        this.fileHistories = fileHistories;
        this.numFiles = numFiles;
    }

    public int getNumFiles() {
        return numFiles;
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
