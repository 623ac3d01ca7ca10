/*
 * Request naming a folder path in which to look for an archive.
 */
package com.ixlatra.service.ui.message;

/**
 * Looks for an archive in a folder.
 */
public class FindArchiveRequestMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = -1040325029713904775L;

    /**
     * A plain string, null after the no-argument constructor; the class does no checking of it.
     */
    private String path;

    public FindArchiveRequestMessage() {
    }

    public FindArchiveRequestMessage(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return super.toString() + "[path=" + path + "]";
    }
}
