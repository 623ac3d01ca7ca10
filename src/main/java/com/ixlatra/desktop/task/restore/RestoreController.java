/*
 * Connects the restore panel to the service. Panel events and tree changes arrive here, and the
 * service's replies come back through a proxy on the panel's display thread. Each request carries
 * a BackupQueryData built from the panel's current backup, timestamp and include-deleted flag. A
 * reply is dropped unless it still matches the shown source and destination and the panel holds a
 * key. Listings and search hits are decrypted with a cipher built from that key and stored in the
 * tree model, which is then notified. The sizes the service counts are cached per file id and feed
 * both the count label and the restore's byte total.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.common.PrivateKey;
import com.ixlatra.desktop.ServiceMessageReceiver;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.events.RestorePanelEvent;
import com.ixlatra.desktop.events.TreeModifiedEvent;
import com.ixlatra.desktop.model.RestoreFileTreeModel;
import com.ixlatra.desktop.model.RestoreFileTreeNode;
import com.ixlatra.service.ui.message.AddRestoreMessage;
import com.ixlatra.service.ui.message.AddRestoreResponseMessage;
import com.ixlatra.service.ui.message.ControlRestoreMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsResultMessage;
import com.ixlatra.service.ui.message.GetFileContentsMessage;
import com.ixlatra.service.ui.message.GetFileContentsResultMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsResultMessage;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.BackupQueryErrorCode;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.CryptoException;
import com.renrilin.event.Listener;
import com.renrilin.io.path.FileId;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Does what the restore panel asks (its RestorePanelEvents) with the service: lists the backup's
 * folders and the hits of a search into the panel's tree model, sizes the checked files, and
 * queues the restore of the checked files; the service's answers come back here on the display
 * thread.
 */
public class RestoreController {

    private static final Logger log = Logger.getLogger(RestoreController.class.getName());

    private final RestorePanel panel;

    private final Services services;

    /**
     * The proxy serves both as the reply target of each request and as the query-result receiver,
     * so results reach this object on the display thread.
     */
    private final UIMessageReceiverProxy proxy;

    /** the restore last asked for */
    private long restoreId;

    /** the sizes of the checked files and folders, by file id, as the service counted them */
    private final Map<FileId, FileContents> contents = new HashMap<FileId, FileContents>();

    public RestoreController(RestorePanel panel, Services services, ServiceMessageReceiver receiver) {
        this.panel = panel;
        this.services = services;
        this.proxy = new UIMessageReceiverProxy(this, panel.getDisplay());
        // Two Listener wrappers around this object: one for the panel's events and one for
        // TreeModifiedEvent from the tree.
        panel.addEventListener(new Listener(this));
        panel.getTree().addListener(new Listener(this), TreeModifiedEvent.class);
        receiver.addQueryResultReceiver(proxy);
        // Unregisters the proxy when the panel goes away, so later results are not delivered.
        panel.addDisposeListener(e -> receiver.removeQueryResultReceiver(proxy));
    }

    /**
     * The reply echoes this data back, and isCurrent compares it with the panel's current backup.
     */
    private BackupQueryData query(FileId fileId, long timestamp) {
        BackupId id = panel.getBackupId();
        return new BackupQueryData(id.getSourceGuid(), id.getTargetGuid(), fileId, timestamp, panel.isIncludeDeleted());
    }

    /** For the shown source and destination, while the panel holds the key to read it (it reloads when given one). */
    private boolean isCurrent(BackupQueryData data) {
        // If the user switches destination while a listing is in flight, the reply carries the old
        // target guid and is ignored.
        BackupId id = panel.getBackupId();
        return id != null && data.getSourceId() == id.getSourceGuid() && data.getTargetId() == id.getTargetGuid()
                && panel.getPrivateKey(id) != null;
    }

    public void handleEvent(RestorePanelEvent.ReloadTreeEvent event) {
        // Nothing is loaded until a backup is chosen.
        if (panel.getBackupId() == null) {
            return;
        }
        // The tree model and the size cache are cleared before the top level is requested. The
        // tree stays disabled until the root answer re-enables it.
        panel.getRestoreFileTreeModel().clear();
        contents.clear();
        panel.asyncSetRestoreFileTreeEnabled(false);
        services.sendRequest(new GetChildrenFileVersionsMessage(query(FileId.ROOT_ID, event.getVersionTimestamp())), proxy);
    }

    public void handleEvent(RestorePanelEvent.LoadFileVersionsEvent event) {
        // Requests the children of one folder, keyed by that folder's file id.
        services.sendRequest(new GetChildrenFileVersionsMessage(query(event.getFileVersion().getBackupFile().getFileId(),
            event.getVersionTimestamp())), proxy);
    }

    /**
     * Finds the files whose name holds the text, in any case.
     */
    public void handleEvent(RestorePanelEvent.FileSearchEvent event) {
        PrivateKey key = panel.getPrivateKey(panel.getBackupId());
        // Without a key nothing is searched; the key's bytes travel with the request.
        if (key == null) {
            return;
        }
        // The flag stays set until a search result or error clears it.
        panel.getRestoreFileTreeModel().setSearching(true);
        // A search for "a.b" becomes "(?i).*\Qa.b\E.*". Quoting makes the dot match only a literal
        // dot, and the match is case-insensitive and may fall anywhere.
        String regex = "(?i).*" + Pattern.quote(event.getSearch()) + ".*";
        services.sendRequest(new SearchFileVersionsMessage(query(null, event.getVersionTimestamp()), regex, key.array()), proxy);
    }

    /**
     * The checked files and folders are restored, with their size for the service's space check.
     */
    public void handleEvent(RestorePanelEvent.RestoreEvent event) {
        RestoreJob job = event.getJob();
        long bytes = 0;
        // Each checked node is selected at the panel's timestamp. A node whose size has not come
        // back adds 0. For example, with sizes of 100 bytes and unknown, the total is 100.
        for (RestoreFileTreeNode node : panel.getTree().getCheckedNodes()) {
            FileId fileId = node.getFileVersion().getFileId();
            job.addSelection(fileId, panel.getVersionTimestamp());
            FileContents fc = contents.get(fileId);
            bytes += fc == null ? 0 : fc.getNumBytes();
        }
        job.setNumBytesToRestore(bytes);
        // Kept so the success reply can start this restore.
        restoreId = job.getRestoreId();
        services.sendRequest(new AddRestoreMessage(job), proxy);
    }

    /**
     * The service counts what the checked rows hold; the panel shows "calculating" until then.
     */
    public void handleEvent(TreeModifiedEvent event) {
        List<RestoreFileTreeNode> checked = panel.getTree().getCheckedNodes();
        // With nothing checked, the label shows zeros and no request is sent.
        if (checked.isEmpty()) {
            panel.setFileCountLabel(0, 0, 0);
            return;
        }
        panel.setFileCountLabelCalculating();
        for (RestoreFileTreeNode node : checked) {
            FileId fileId = node.getFileVersion().getFileId();
            // Only sizes not yet cached are requested. Unchecking and rechecking a row therefore
            // asks nothing new.
            if (!contents.containsKey(fileId)) {
                services.sendRequest(new GetFileContentsMessage(query(fileId, panel.getVersionTimestamp())), proxy);
            }
        }
        // If every size is cached, the label updates at once; otherwise it stays "calculating"
        // until the last reply.
        showCount();
    }

    private void showCount() {
        int dirs = 0;
        int files = 0;
        long size = 0;
        for (RestoreFileTreeNode node : panel.getTree().getCheckedNodes()) {
            FileContents fc = contents.get(node.getFileVersion().getFileId());
            // One unknown size aborts the sum, so the label never shows a partial count.
            if (fc == null) {
                return;
            }
            dirs += fc.getNumDirectories();
            files += fc.getNumFiles();
            size += fc.getNumBytes();
        }
        panel.setFileCountLabel(dirs, files, size);
    }

    public void receiveMessage(GetFileContentsResultMessage message) {
        // Null or stale values are skipped. Values are cached under the file id the reply echoes.
        if (isCurrent(message.getBackupQueryData()) && message.getValue() != null) {
            contents.put(message.getBackupQueryData().getFileId(), message.getValue());
            showCount();
        }
    }

    public void receiveMessage(GetChildrenFileVersionsResultMessage message) {
        BackupQueryData data = message.getBackupQueryData();
        if (!isCurrent(data)) {
            return;
        }
        // Notifying the model lets the tree observers redraw with the error code the panel now
        // holds.
        if (data.hasError()) {
            panel.setBackupQueryErrorCode(data.getErrorCode());
            panel.getRestoreFileTreeModel().notifyUpdate();
            return;
        }
        RestoreFileTreeModel model = panel.getRestoreFileTreeModel();
        try {
            // The root id fills the top level. A folder that is no longer in the model is passed
            // over by setChildren.
            model.setChildren(data.getFileId(), message.getValue(), cipher());
        } catch (CryptoException e) {
            log.log(Level.WARNING, "Cannot read the file names of " + data, e);
            // A failure to decrypt file names is shown as CRYPTO_EXCEPTION.
            panel.setBackupQueryErrorCode(BackupQueryErrorCode.CRYPTO_EXCEPTION);
            panel.getRestoreFileTreeModel().notifyUpdate();
            return;
        }
        model.notifyUpdate();
        // The root answer re-enables the tree that the reload disabled; a folder answer expands
        // the tree down to that folder.
        if (FileId.ROOT_ID.equals(data.getFileId())) {
            panel.asyncSetRestoreFileTreeEnabled(true);
        } else {
            panel.asyncExpandToNode(data.getFileId());
        }
    }

    public void receiveMessage(SearchFileVersionsResultMessage message) {
        if (!isCurrent(message.getBackupQueryData())) {
            return;
        }
        RestoreFileTreeModel model = panel.getRestoreFileTreeModel();
        if (message.getBackupQueryData().hasError()) {
            panel.setBackupQueryErrorCode(message.getBackupQueryData().getErrorCode());
            // Clears the flag so the panel stops showing that a search is running.
            model.setSearching(false);
            model.notifyUpdate();
            return;
        }
        try {
            model.setSearchResult(message.getValue(), cipher());
        } catch (CryptoException e) {
            log.log(Level.WARNING, "Cannot read the file names of " + message.getBackupQueryData(), e);
            // setSearchResult clears the flag only when it finishes, so it is cleared here; the
            // model is still notified below.
            model.setSearching(false);
        }
        model.notifyUpdate();
        panel.asyncExpandToSearch();
    }

    /**
     * A queued restore starts now (the service's queue would start it within a minute) and the
     * panel starts afresh; refused, it shows why.
     */
    public void receiveMessage(AddRestoreResponseMessage message) {
        if (message.isSuccess()) {
            // A null reply target means no answer is awaited. The id is the one saved by the last
            // RestoreEvent.
            services.sendRequest(new ControlRestoreMessage(ControlRestoreMessage.Action.START, restoreId), null);
            panel.setDefaults(panel.getTargetId(), panel.getSourceId());
        } else {
            panel.showErrors(message.getErrors());
        }
    }

    /**
     * A new cipher is built from the key's bytes on each call. It is reached only after isCurrent
     * has confirmed that the panel holds a key.
     */
    private Blowfish128 cipher() {
        return new Blowfish128(panel.getPrivateKey(panel.getBackupId()).array());
    }
}
