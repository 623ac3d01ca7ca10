package com.ixlatra.desktop.model;

import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.io.path.FileId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The backed-up files the restore panel browses, filled by the service's answers (the children of
 * a folder, the hits of a search), and why the destination cannot be browsed, if it cannot.
 */
public class RestoreFileTreeModel extends Model {

    private final Map<FileId, RestoreFileTreeNode> nodes = new HashMap<FileId, RestoreFileTreeNode>();

    private final List<RestoreFileTreeNode> roots = new ArrayList<RestoreFileTreeNode>();

    private RestoreFileTreeNode searchResult;

    private volatile boolean searching;

    private volatile Enum<?> unavailable;

    /**
     * Forgets every node (another backup, time or filter).
     */
    public synchronized void clear() {
        nodes.clear();
        roots.clear();
        searchResult = null;
    }

    /**
     * The listed versions become the children of the folder (the top level for ROOT_ID); a folder
     * no longer shown is passed over.
     */
    public synchronized void setChildren(FileId parentId, SecureFileVersionSet versions, ICipherPair cipher) throws CryptoException {
        RestoreFileTreeNode parent = nodes.get(parentId);
        if (parent == null && !FileId.ROOT_ID.equals(parentId)) {
            return;
        }
        List<RestoreFileTreeNode> children = new ArrayList<RestoreFileTreeNode>();
        for (SecureFileVersion fv : versions) {
            RestoreFileTreeNode node = new RestoreFileTreeNode(fv, path(fv, cipher), parent);
            nodes.put(fv.getFileId(), node);
            children.add(node);
        }
        if (parent == null) {
            roots.clear();
            roots.addAll(children);
        } else {
            parent.setChildren(children);
        }
    }

    /**
     * The hits of a search, grouped under one node at the top; a folder among them opens like any.
     */
    public synchronized void setSearchResult(SecureFileVersionSet hits, ICipherPair cipher) throws CryptoException {
        searchResult = new RestoreFileTreeNode(null, null, null);
        List<RestoreFileTreeNode> children = new ArrayList<RestoreFileTreeNode>();
        for (SecureFileVersion fv : hits) {
            RestoreFileTreeNode node = new RestoreFileTreeNode(fv, path(fv, cipher), searchResult);
            nodes.put(fv.getFileId(), node);
            children.add(node);
        }
        searchResult.setChildren(children);
        searching = false;
    }

    private static String path(SecureFileVersion fv, ICipherPair cipher) throws CryptoException {
        return fv.getBackupFile().toBackupFile(cipher).getSourcePath();
    }

    public synchronized List<RestoreFileTreeNode> getRoots() {
        List<RestoreFileTreeNode> list = new ArrayList<RestoreFileTreeNode>();
        if (searchResult != null) {
            list.add(searchResult);
        }
        list.addAll(roots);
        return list;
    }

    public synchronized RestoreFileTreeNode getNode(FileId fileId) {
        return nodes.get(fileId);
    }

    public synchronized RestoreFileTreeNode getSearchResult() {
        return searchResult;
    }

    public boolean isSearching() {
        return searching;
    }

    public void setSearching(boolean searching) {
        this.searching = searching;
    }

    /**
     * @param unavailable
     *            why the destination cannot be browsed now: the panel's
     *            RestorePanel.UnavailableReason (AVAILABLE when it can)
     */
    public void setUnavailable(Enum<?> unavailable) {
        this.unavailable = unavailable;
    }

    /**
     * While the destination cannot be browsed, the tree shows nothing.
     */
    public boolean isAvailable() {
        Enum<?> u = unavailable;
        return u == null || "AVAILABLE".equals(u.name());
    }
}
