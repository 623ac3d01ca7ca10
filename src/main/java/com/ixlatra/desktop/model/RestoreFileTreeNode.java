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

    private final String path;

    private final RestoreFileTreeNode parent;

    private List<RestoreFileTreeNode> children;

    /**
     * @param path
     *            the file's path, decrypted
     */
    public RestoreFileTreeNode(SecureFileVersion fileVersion, String path, RestoreFileTreeNode parent) {
        this.fileVersion = fileVersion;
        this.path = path;
        this.parent = parent;
    }

    /**
     * The last element of the path (the whole path at the top level, such as "/" or "C:").
     */
    public String getName() {
        if (path == null) {
            return null;
        }
        String p = path.length() > 1 && (path.endsWith("/") || path.endsWith("\\")) ? path.substring(0, path.length() - 1) : path;
        int i = Math.max(p.lastIndexOf('/'), p.lastIndexOf('\\'));
        return parent == null || i < 0 || i == p.length() - 1 ? p : p.substring(i + 1);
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

    public synchronized List<RestoreFileTreeNode> getChildren() {
        return children == null ? null : new ArrayList<RestoreFileTreeNode>(children);
    }

    synchronized void setChildren(List<RestoreFileTreeNode> children) {
        this.children = children;
    }
}
