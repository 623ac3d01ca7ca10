package com.ixlatra.desktop.model;

import com.ixlatra.desktop.task.restore.RestorePanel;
import com.renrilin.backup.manifest.SecureFileVersion;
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

    private volatile RestorePanel.UnavailableReason unavailable;

    /**
     * Forgets every node (another backup, time or filter).
     */
    public synchronized void clear() {
        nodes.clear();
        roots.clear();
        searchResult = null;
    }

    /**
     * The listed versions become the children of the folder (the top level for null).
     */
    public synchronized void setChildren(FileId parentId, SecureFileVersionSet versions) {
        RestoreFileTreeNode parent = parentId == null ? null : nodes.get(parentId);
        List<RestoreFileTreeNode> children = new ArrayList<RestoreFileTreeNode>();
        for (SecureFileVersion fv : versions) {
            RestoreFileTreeNode node = new RestoreFileTreeNode(fv, parent);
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
     * The hits of a search, grouped under one node at the top.
     */
    public synchronized void setSearchResult(SecureFileVersionSet hits) {
        searchResult = new RestoreFileTreeNode(null, null);
        List<RestoreFileTreeNode> children = new ArrayList<RestoreFileTreeNode>();
        for (SecureFileVersion fv : hits) {
            children.add(new RestoreFileTreeNode(fv, searchResult));
        }
        searchResult.setChildren(children);
        searching = false;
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

    public void setUnavailable(RestorePanel.UnavailableReason unavailable) {
        this.unavailable = unavailable;
    }

    public RestorePanel.UnavailableReason getUnavailable() {
        return unavailable;
    }
}
