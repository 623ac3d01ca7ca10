package com.ixlatra.desktop.model;

import com.renrilin.backup.manifest.SecureFileVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * A file or folder of the backup being browsed: its newest version as of the time shown, and its
 * children once the service listed them (null until then). A node with no file version groups
 * the results of a search.
 */
public class RestoreFileTreeNode {

    private final SecureFileVersion fileVersion;

    private final RestoreFileTreeNode parent;

    private List<RestoreFileTreeNode> children;

    public RestoreFileTreeNode(SecureFileVersion fileVersion, RestoreFileTreeNode parent) {
        this.fileVersion = fileVersion;
        this.parent = parent;
    }

    public SecureFileVersion getFileVersion() {
        return fileVersion;
    }

    public RestoreFileTreeNode getParent() {
        return parent;
    }

    public boolean isDirectory() {
        return fileVersion == null || fileVersion.isDirectory();
    }

    public boolean isLoaded() {
        return children != null;
    }

    public synchronized List<RestoreFileTreeNode> getChildren() {
        return children == null ? null : new ArrayList<RestoreFileTreeNode>(children);
    }

    synchronized void setChildren(List<RestoreFileTreeNode> children) {
        this.children = children;
    }
}
