package com.renrilin.backup.manifest;

import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.CryptoException;
import com.renrilin.io.path.FileId;
import com.renrilin.utils.Throttler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * An open archive, as ManifestManager.openManifest hands it out: its file manifest, block manifest
 * and transaction log.
 */
public class Manifest {

    private final ManifestManager mgr;

    Manifest(ManifestManager mgr) {
        this.mgr = mgr;
    }

    public FileManifest getFileManifest() {
        return mgr.getDataFiles().getFileManifest();
    }

    public IBlockManifest getBlockManifest() {
        return mgr.getDataFiles().getBlockManifest();
    }

    public TransactionLog getTxLog() {
        return mgr.getDataFiles().getTransactionLog();
    }

    /** @return the block lookups of a backup computer's cache manifest; null at a destination */
    public BlockLookupCache getBlockLookupCache() {
        return mgr.getDataFiles().getBlockLookupCache();
    }

    /**
     * Writes the file manifest as CSV next to it (cpfmf.&lt;timestamp&gt;.csv); with details the file
     * histories too (cphdf.&lt;timestamp&gt;.txt). The paths are decrypted when a cipher is given.
     */
    public void dump(long timestamp, boolean details, Blowfish128 cipher128) throws IOException {
        getFileManifest().dumpFMF(timestamp, details, cipher128);
    }

    /**
     * Reports on the block archive (see MultiBlockArchive.diagnose); the throttler paces it.
     */
    public void diagnoseBlockManifest(boolean verifyChecksums, boolean dumpToCSV, Throttler.ThrottlerInstance control)
        throws IOException {
        IBlockManifest blockManifest = getBlockManifest();
        if (blockManifest instanceof MultiBlockArchive) {
            ((MultiBlockArchive) blockManifest).diagnose(verifyChecksums, dumpToCSV, control);
        } else {
            throw new IOException("No block archive to diagnose: " + blockManifest);
        }
    }

    /** Records that a validation found this manifest in step with the other side at that time. */
    public void manifestValidated(long syncTimestamp) throws IOException {
        BackupArchiveProperties props = mgr.getProperties();
        props.setLastSyncTimestamp(syncTimestamp);
        props.store();
    }

    /** Empties the archive: its files, their versions and blocks, and its transactions. */
    public void clearManifest() throws IOException {
        getFileManifest().clear();
        getBlockManifest().clear();
        getTxLog().clear();
    }

    /**
     * Drops every version of a backed-up file: its entry leaves the file manifest. Its blocks stay
     * in the block archive until a reduce finds them unused; with queueReduce a reduce is queued,
     * unless one is running.
     */
    public void truncateBackupFile(FileId fileId, boolean queueReduce) throws IOException {
        getFileManifest().removeSecureBackupFile(fileId);
        if (queueReduce) {
            BackupArchiveProperties props = mgr.getProperties();
            if (!props.isReducing()) {
                props.setReduceState(BackupArchiveProperties.ReduceState.QUEUED).store();
            }
        }
    }

    /**
     * @param timestamp the newest version at or before this time; 0 or less for the newest of all
     * @return the file with that version, null if the file or such a version is not in the archive, or if the
     *         version is a deletion and deleted files are not included
     */
    public SecureFileVersion getFileVersion(FileId fileId, long timestamp, boolean includeDeleted) throws IOException {
        FileManifest fileManifest = getFileManifest();
        SecureFileVersion latest = fileManifest.getSecureBackupFileVersion(fileId);
        if (latest == null) {
            return null;
        }
        VersionData found = null;
        for (VersionData vd : fileManifest.getFileHistory(fileId).getAllVersionDatas()) {
            if (timestamp <= 0 || vd.getTimestamp() <= timestamp) {
                found = vd;
            }
        }
        if (found == null || (found.isDeleted() && !includeDeleted)) {
            return null;
        }
        return new SecureFileVersion(latest.getBackupFile(), new Version(ByteBuffer.wrap(found.toVersionBytes())));
    }

    /**
     * @return the versions the folder's files had at that time
     */
    public SecureFileVersionSet getChildrenFileVersions(FileId fileId, long timestamp, boolean includeDeleted)
        throws IOException {
        SecureFileVersionSet set = new SecureFileVersionSet();
        List<FileId> children = getFileManifest().getChildrenFileIds(fileId);
        if (children != null) {
            for (FileId child : children) {
                SecureFileVersion sfv = getFileVersion(child, timestamp, includeDeleted);
                if (sfv != null) {
                    set.add(sfv);
                }
            }
        }
        return set;
    }

    /**
     * @return every version of the file, oldest first; an empty set if the archive does not hold it
     */
    public VersionSet getVersionSet(FileId fileId) throws IOException {
        SecureFileVersion latest = getFileManifest().getSecureBackupFileVersion(fileId);
        if (latest == null) {
            return new VersionSet();
        }
        VersionSet set = new VersionSet(latest.getBackupFile());
        for (VersionData vd : getFileManifest().getFileHistory(fileId).getAllVersionDatas()) {
            set.add(new Version(ByteBuffer.wrap(vd.toVersionBytes())));
        }
        return set;
    }

    /**
     * @param regex matched against each file's name, decrypted with the cipher
     * @return the versions the matching files had at that time
     */
    public SecureFileVersionSet searchForFileVersions(String regex, long timestamp, boolean includeDeleted,
        Blowfish128 cipher128) throws IOException, CryptoException {
        SecureFileVersionSet set = new SecureFileVersionSet();
        for (SecureFileVersion match : getFileManifest().getFileVersionsBySourcePath(regex, true, cipher128)) {
            SecureFileVersion sfv = getFileVersion(match.getFileId(), timestamp, includeDeleted);
            if (sfv != null) {
                set.add(sfv);
            }
        }
        return set;
    }

    /**
     * @return what a restore of the file or folder, as of that time, would write
     */
    public FileContents getFileContents(FileId fileId, long timestamp, boolean includeDeleted) throws IOException {
        FileContents contents = new FileContents(fileId);
        addContents(contents, fileId, timestamp, includeDeleted);
        return contents;
    }

    private void addContents(FileContents contents, FileId fileId, long timestamp, boolean includeDeleted)
        throws IOException {
        SecureFileVersion sfv = getFileVersion(fileId, timestamp, includeDeleted);
        if (sfv == null || sfv.getVersion().isDeleted()) {
            return;
        }
        contents.add(sfv);
        if (sfv.isDirectory()) {
            List<FileId> children = getFileManifest().getChildrenFileIds(fileId);
            if (children != null) {
                for (FileId child : children) {
                    addContents(contents, child, timestamp, includeDeleted);
                }
            }
        }
    }
}
