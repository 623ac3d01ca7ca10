package com.ixlatra.service.ui.message;

import java.io.FileFilter;

/**
 * Asks for the folders at a path (with the roots and the path's ancestors if parentPaths); the filter must be Serializable.
 */
public class LoadRemotePathRequestMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = 7241061723397014458L;

    private String path;

    private boolean parentPaths;

    private FileFilter filter;

    public LoadRemotePathRequestMessage() {
    }

    public LoadRemotePathRequestMessage(String path, boolean parentPaths, FileFilter filter) {
        this.path = path;
        this.parentPaths = parentPaths;
        this.filter = filter;
    }

    public String getPath() {
        return path;
    }

    public boolean isParentPaths() {
        return parentPaths;
    }

    public FileFilter getFilter() {
        return filter;
    }

    @Override
    public String toString() {
        return super.toString() + "[path=" + path + ", parentPaths=" + parentPaths + ", filter=" + filter + "]";
    }
}
