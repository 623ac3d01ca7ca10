package com.renrilin.backup.manifest;

/**
 * A version of a backed-up file, its path in clear or encrypted.
 */
public interface IFileVersion {

    ABackupFile getBackupFile();

    Version getVersion();

    /**
     * @return fileId,parentFileId,type,pathLen,versionTimestamp,sourceLastModified,sourceLength,
     *         sourceChecksum,fileType (the clear path stands in for pathLen)
     */
    String toFMFRecordString();
}
