/*
 * Brings a backup computer's cache manifest and its archive back in step, with each side running
 * the half of this handler that matches its role. The backup side starts with open, which records
 * which parts the validation found valid, then calls syncManifest or replaceManifest; each one
 * sends the properties and paths the archive lacks and ends by requesting transaction log records.
 * The archive side answers that request from its own manifest, first with file manifest batches
 * for a replace, then with tx log batches, and the last of these is flagged done. On the backup
 * side the received batches are written into the cache manifest, and the done batch calls
 * syncDone, which ends the sync and revalidates. The open and closed flags are shared between
 * these calls and are read and written under the handler's lock.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.BackupTarget;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.manifest.transaction.BlockRemoved;
import com.renrilin.backup.message.manifest.sync.ReplaceManifestDataMessage;
import com.renrilin.backup.message.manifest.sync.SourceBackupPathsMessage;
import com.renrilin.backup.message.manifest.sync.SourceIdentityPropertiesMessage;
import com.renrilin.backup.message.manifest.sync.SyncTxLogMessage;
import com.renrilin.backup.message.manifest.sync.SyncTxLogRequestMessage;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.CryptoException;
import com.renrilin.io.IOIterator;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.Utf8;
import com.renrilin.messaging.MessageException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Brings the backup computer's cache manifest in step with the archive after a validation found
 * them apart. One handler per connected entity, made on connect.
 * <p/>
 * On the backup computer's side (BackupTarget) it sends what the archive lacks (the identity
 * properties, the paths and retention policy) and asks for what it lacks itself: the archive's
 * transaction log records past its own (sync), or the whole file manifest and transaction log
 * (replace). When the last of them has arrived it validates again.
 * <p/>
 * On the archive's side (BackupSource) it stores what the backup computer sends and answers its
 * requests.
 */
public class SyncHandler {

    private static final Logger log = Logger.getLogger(SyncHandler.class.getName());

    /** file manifest entries per replace message */
    private static final int REPLACE_BATCH_SIZE = 500;

    /** transaction log records per sync message */
    private static final int TX_BATCH_SIZE = 4096;

    /**
     * The connection this handler serves; syncDone casts it to BackupTarget, so the backup-side
     * path needs that type.
     */
    private final BackupEntity entity;

    /**
     * Set by open and cleared by syncDone or close; the incoming handlers act only while it is
     * set.
     */
    private boolean open;

    /**
     * Set only by close and cleared only by open, so once closed, late messages are ignored until
     * the next open.
     */
    private boolean closed;

    /**
     * Kept only for toString.
     */
    private long syncTimestamp;

    /**
     * The four validity flags come from the validation; false means that part differs and must be
     * sent or fetched.
     */
    private boolean txValid;

    private boolean bmfValid;

    private boolean propsValid;

    private boolean pathsValid;

    /**
     * Reset to -1 by open, so setServerLastBlockNum must be called after open and before
     * syncManifest, which hands this value to the block manifest when bmfValid is false.
     */
    private long serverLastBlockNum = -1;

    /**
     * Set by replaceManifest and read only by toString.
     */
    private boolean replacing;

    public SyncHandler(BackupEntity entity) {
        this.entity = entity;
    }

    // ------------------------------------------------------------------
    // The backup computer's side
    // ------------------------------------------------------------------

    /**
     * Starts a sync with what the validation found.
     */
    public synchronized void open(long syncTimestamp, boolean txValid, boolean bmfValid, boolean propsValid,
        boolean pathsValid) {
        // Every field is reset here, so one handler can serve repeated validations on the same
        // connection.
        this.syncTimestamp = syncTimestamp;
        this.txValid = txValid;
        this.bmfValid = bmfValid;
        this.propsValid = propsValid;
        this.pathsValid = pathsValid;
        this.serverLastBlockNum = -1;
        this.replacing = false;
        this.open = true;
        this.closed = false;
        log.fine(msg("SYNC:: open"));
    }

    public synchronized void setServerLastBlockNum(long serverLastBlockNum) {
        this.serverLastBlockNum = serverLastBlockNum;
    }

    /**
     * Sends the archive what it lacks, then asks for the transaction records the cache lacks; the
     * block manifest follows the archive's last block number.
     */
    public void syncManifest() throws IOException, MessageException {
        // Throws IOException unless open was called and neither close nor syncDone has run since.
        checkOpen();
        sendSourceProperties();
        // The manifest is opened and closed around each separate use rather than held for the
        // whole sync.
        if (!bmfValid) {
            Manifest manifest = entity.getManifestMgr().openManifest();
            try {
                setCacheLastBlockNum(manifest, serverLastBlockNum);
            } finally {
                entity.getManifestMgr().closeManifest(manifest);
            }
        }
        if (!txValid) {
            Manifest manifest = entity.getManifestMgr().openManifest();
            long numRecords;
            try {
                // The cache's record count is the index of the first record it lacks, because both
                // logs hold fixed-size records appended in the same order.
                numRecords = manifest.getTxLog().getNumRecords();
            } finally {
                entity.getManifestMgr().closeManifest(manifest);
            }
            log.info(msg("SYNC:: requesting tx log records from " + numRecords));
            entity.sendMessage(new SyncTxLogRequestMessage(numRecords, false));
        } else {
            // Nothing is left to fetch, so the sync ends and revalidates right away without
            // waiting for a reply.
            syncDone();
        }
    }

    /**
     * Empties the cache manifest and asks for the archive's whole file manifest and transaction log.
     */
    public void replaceManifest() throws IOException, MessageException {
        checkOpen();
        synchronized (this) {
            // Set under the lock because toString reads it while synchronized.
            replacing = true;
        }
        Manifest manifest = entity.getManifestMgr().openManifest();
        try {
            log.info(msg("SYNC:: replacing, clearing the cache manifest"));
            // Cleared before the request goes out, so the incoming batches fill an empty manifest.
            manifest.clearManifest();
        } finally {
            entity.getManifestMgr().closeManifest(manifest);
        }
        sendSourceProperties();
        // First record 0 with replace set makes the archive send its whole file manifest and then
        // every tx record.
        entity.sendMessage(new SyncTxLogRequestMessage(0, true));
    }

    /** A batch of the archive's file manifest, during a replace. */
    public void receiveMessage(ReplaceManifestDataMessage message) {
        // Messages that arrive after close or syncDone are dropped.
        if (!isOpen()) {
            log.fine(msg("SYNC:: not syncing, ignored " + message));
            return;
        }
        Manifest manifest = entity.getManifestMgr().openManifest();
        try {
            FileManifest fileManifest = manifest.getFileManifest();
            ArrayList<SecureFileVersion> versions = message.getFileVersions();
            ArrayList<byte[]> histories = message.getFileHistories();
            // Versions and histories are parallel lists: the same index describes the same file.
            for (int i = 0; i < versions.size(); i++) {
                fileManifest.saveSecureBackupFileVersionAndFileHistory(versions.get(i), new FileHistory(histories.get(i)));
            }
            fileManifest.commit();
            int numFiles = message.getNumFiles();
            // Progress uses integer division and is capped at 100: for example, 500 saved of 2000
            // files gives 25, and a count of 0 reports 100.
            int percent = numFiles > 0 ? Math.min(100, 100 * fileManifest.getNumSavedFiles() / numFiles) : 100;
            entity.getStats().setSyncProgressStats(new BackupStats.SyncProgressStats(true, percent));
        } catch (IOException e) {
            // A storage failure closes the connection; the finally block still closes the
            // manifest.
            entity.logAndClose("SYNC:: Exception replacing file manifest!", e);
        } finally {
            entity.getManifestMgr().closeManifest(manifest);
        }
    }

    /**
     * Transaction log records of the archive: each removed block leaves the cache's block manifest
     * too. The last one validates again.
     */
    public void receiveMessage(SyncTxLogMessage message) {
        if (!isOpen()) {
            log.fine(msg("SYNC:: not syncing, ignored " + message));
            return;
        }
        Manifest manifest = entity.getManifestMgr().openManifest();
        try {
            byte[] records = message.getRecords();
            ByteBuffer buffer = ByteBuffer.wrap(records);
            // Records are fixed-size BlockRemoved entries, and the loop stops once fewer than SIZE
            // bytes remain.
            while (buffer.remaining() >= BlockRemoved.SIZE) {
                BlockRemoved tx = new BlockRemoved(buffer);
                removeCacheBlock(manifest, tx.getBlockNumber());
            }
            // The raw batch is appended after its blocks are removed, so the cache log grows to
            // match the archive's record for record.
            manifest.getTxLog().appendRecordBytes(records);
            entity.getStats().setSyncProgressStats(new BackupStats.SyncProgressStats(false, message.getPercent()));
            if (message.isDone()) {
                // Only the batch flagged done applies the archive's last block number.
                setCacheLastBlockNum(manifest, message.getLastBlockNum());
            }
        } catch (IOException e) {
            entity.logAndClose("SYNC:: Exception syncing tx log!", e);
            // After a failure the sync does not complete, so no revalidation follows.
            return;
        } finally {
            entity.getManifestMgr().closeManifest(manifest);
        }
        // This runs after the finally block, so the manifest is already closed when revalidation
        // starts.
        if (message.isDone()) {
            log.info(msg("SYNC:: tx log synced, lastBlockNum=" + message.getLastBlockNum()));
            syncDone();
        }
    }

    public synchronized void close() {
        // Progress stats are cleared only when a sync was running; calling close again only sets
        // the flags once more.
        if (open) {
            log.fine(msg("SYNC:: close"));
            entity.getStats().setSyncProgressStats(null);
        }
        open = false;
        closed = true;
    }

    private synchronized boolean isOpen() {
        return open && !closed;
    }

    private void checkOpen() throws IOException {
        if (!isOpen()) {
            throw new IOException("SyncHandler is not open; " + entity);
        }
    }

    private void syncDone() {
        synchronized (this) {
            // Clears open but not closed, so a later open starts cleanly.
            open = false;
        }
        entity.getStats().setSyncProgressStats(null);
        ((BackupTarget) entity).revalidateManifest();
    }

    /** The identity properties and the paths go to the archive when it holds older ones. */
    private void sendSourceProperties() throws MessageException {
        // The properties are looked up by the entity's target id.
        if (!propsValid) {
            BackupSourceIdentityProperties props = entity.getBackupManager().getBackupSourceIdentityProperties(
                entity.getTargetId());
            entity.sendMessage(new SourceIdentityPropertiesMessage(props));
        }
        // Paths and policy are sent only when the backup manager is a BackupManager; with any
        // other manager they are skipped.
        if (!pathsValid && entity.getBackupManager() instanceof BackupManager) {
            BackupManager bm = (BackupManager) entity.getBackupManager();
            long pathsLastModified = bm.getConfig().backupPaths.lastModified.getValue().longValue();
            // This can be null, and the archive side then keeps the paths it already has.
            SecurePathSet paths = toSecurePathSet(bm.getConfig().backupPaths.pathSet.getValue(), bm.getCipher128());
            RetentionPolicy policy = bm.getRetentionPolicy();
            entity.sendMessage(new SourceBackupPathsMessage(paths, policy, pathsLastModified));
        }
    }

    /**
     * @return the selected paths, each encrypted with the cipher; null without a cipher or paths
     */
    private SecurePathSet toSecurePathSet(PathSet pathSet, Blowfish128 cipher128) {
        // Returns null when either the paths or the cipher is missing.
        if (pathSet == null || cipher128 == null) {
            return null;
        }
        SecurePathSet paths = new SecurePathSet();
        try {
            for (Path path : pathSet.getAllSelectedPaths()) {
                // Each selected path is encrypted as the UTF-8 bytes of its safe form.
                paths.add(new ByteArray(cipher128.encrypt(Utf8.getBytes(path.getSafePath()))));
            }
        } catch (CryptoException e) {
            log.log(Level.WARNING, msg("SYNC:: Unable to encrypt backup paths " + e), e);
            // A single encryption failure drops the whole set rather than sending only part of it.
            return null;
        }
        return paths;
    }

    private void removeCacheBlock(Manifest manifest, long blockNumber) throws IOException {
        IBlockManifest bmf = manifest.getBlockManifest();
        // Only a MultiSourceBlockManifest is changed; any other kind of block manifest is left as
        // it is.
        if (bmf instanceof MultiSourceBlockManifest) {
            ((MultiSourceBlockManifest) bmf).removeBlock(blockNumber);
        }
    }

    private void setCacheLastBlockNum(Manifest manifest, long lastBlockNum) throws IOException {
        IBlockManifest bmf = manifest.getBlockManifest();
        // The value is written only when it differs, so an unchanged last block causes no write
        // and no log line.
        if (bmf instanceof MultiSourceBlockManifest && bmf.getLastBlockNum() != lastBlockNum) {
            log.info(msg("SYNC:: block manifest last block " + bmf.getLastBlockNum() + " -> " + lastBlockNum));
            ((MultiSourceBlockManifest) bmf).setLastBlockNum(lastBlockNum);
        }
    }

    // ------------------------------------------------------------------
    // The archive's side
    // ------------------------------------------------------------------

    /** The backup computer's identity: kept in the archive's properties. */
    public void receiveMessage(SourceIdentityPropertiesMessage message) {
        // The identity is copied into the archive's server properties and stored; a failure closes
        // the connection.
        try {
            BackupServerProperties props = entity.getManifestMgr().getServerProperties();
            props.setFromBackupSourceIdentityProperties(message.getProperties());
            props.store();
            log.info(msg("SYNC:: identity properties stored"));
        } catch (IOException e) {
            entity.logAndClose("SYNC:: Exception storing identity properties!", e);
        }
    }

    /** The backup computer's paths and retention policy: kept beside the archive. */
    public void receiveMessage(SourceBackupPathsMessage message) {
        try {
            ManifestManager mgr = entity.getManifestMgr();
            // A null path set or policy keeps the one already saved, but the paths' last-modified
            // time is stored in every case.
            if (message.getPaths() != null) {
                mgr.saveRemoteBackupPaths(message.getPaths());
            }
            if (message.getRetentionPolicy() != null) {
                mgr.saveRemoteRetentionPolicy(message.getRetentionPolicy());
            }
            BackupArchiveProperties props = mgr.getProperties();
            props.setBackupPathsLastModified(message.getPathsLastModified());
            props.store();
            log.info(msg("SYNC:: paths stored, policy=" + message.getRetentionPolicy()));
        } catch (IOException e) {
            entity.logAndClose("SYNC:: Exception storing backup paths!", e);
        }
    }

    /**
     * Sends the transaction log records asked for; for a replace the whole file manifest first. The
     * last message says done.
     */
    public void receiveMessage(SyncTxLogRequestMessage message) {
        ManifestManager mgr = entity.getManifestMgr();
        Manifest manifest = mgr.openManifest();
        // Without a manifest, the connection is closed with the request's text as the cause.
        if (manifest == null) {
            entity.logAndClose("SYNC:: Manifest not available for sync!", new IOException(message.toString()));
            return;
        }
        try {
            if (message.isReplace()) {
                // File entries go out before any tx record, so they are in place before the done
                // batch triggers revalidation.
                sendFileManifest(manifest);
                BackupServerProperties props = mgr.getServerProperties();
                // Once the file manifest has been sent, the server's request for a replace is
                // cleared.
                if (props.isReplaceManifest()) {
                    props.setReplaceManifest(false).store();
                }
            }
            TransactionLog txLog = manifest.getTxLog();
            long first = message.getFirstRecord();
            long lastBlockNum = manifest.getBlockManifest().getLastBlockNum();
            // Read once, so the loop ends at the count it had when the request arrived.
            long numRecords = txLog.getNumRecords();
            while (true) {
                // For example, with first 10000 and 15000 records, batches of 4096 and 904 are
                // sent at 81% and 100%; when first is already at or past the count, a single empty
                // batch flagged done is still sent.
                byte[] records = txLog.getRecordBytes(first, TX_BATCH_SIZE);
                first += records.length / BlockRemoved.SIZE;
                boolean done = first >= numRecords;
                long asked = numRecords - message.getFirstRecord();
                // A request for zero or fewer records reports 100 so it does not divide by zero.
                int percent = done || asked <= 0 ? 100 : (int) (100 * (first - message.getFirstRecord()) / asked);
                entity.sendMessage(new SyncTxLogMessage(records, done, lastBlockNum, percent));
                if (done) {
                    break;
                }
            }
            log.info(msg("SYNC:: sent tx log from " + message.getFirstRecord() + ", replace=" + message.isReplace()));
        } catch (Exception e) {
            entity.logAndClose("SYNC:: Exception sending sync data!", e);
        } finally {
            mgr.closeManifest(manifest);
        }
    }

    private void sendFileManifest(Manifest manifest) throws IOException, MessageException {
        FileManifest fileManifest = manifest.getFileManifest();
        // The saved-file count goes with every batch so the receiver can compute its progress.
        int numFiles = fileManifest.getNumSavedFiles();
        ArrayList<SecureFileVersion> versions = new ArrayList<SecureFileVersion>();
        ArrayList<byte[]> histories = new ArrayList<byte[]>();
        int count = 0;
        for (IOIterator<FileManifest.FileManifestEntry> it = fileManifest.fileManifestEntryIterator(); it.hasNext();) {
            FileManifest.FileManifestEntry entry = it.next();
            FileHistory history = fileManifest.getFileHistory(entry.getFileHistoryPointer());
            // Entries without a history are skipped and are not counted.
            if (history == null) {
                continue;
            }
            ByteBuffer bytes = history.toBytes();
            // Copies the history's remaining bytes into an array of exactly that size.
            byte[] array = new byte[bytes.remaining()];
            bytes.get(array);
            versions.add(entry.getSecureFileVersion());
            histories.add(array);
            count++;
            if (versions.size() >= REPLACE_BATCH_SIZE) {
                entity.sendMessage(new ReplaceManifestDataMessage(versions, histories, numFiles));
                // New lists are started rather than clearing the old ones, so the lists handed to
                // the message are not touched again.
                versions = new ArrayList<SecureFileVersion>();
                histories = new ArrayList<byte[]>();
            }
        }
        // This sends the remainder; when no entry has a history, no file manifest message is sent
        // at all.
        if (!versions.isEmpty()) {
            entity.sendMessage(new ReplaceManifestDataMessage(versions, histories, numFiles));
        }
        log.info(msg("SYNC:: sent file manifest for replace, #files=" + count));
    }

    private String msg(String msg) {
        // The entity's id pair is added so log lines from different connections can be told apart.
        return msg + "; " + entity.getIdPair();
    }

    @Override
    public synchronized String toString() {
        return "SyncHandler[open=" + open + ", closed=" + closed + ", replacing=" + replacing + ", txValid=" + txValid
            + ", bmfValid=" + bmfValid + ", propsValid=" + propsValid + ", pathsValid=" + pathsValid
            + ", serverLastBlockNum=" + serverLastBlockNum + ", syncTimestamp=" + syncTimestamp + "]";
    }
}
