package com.ixlatra.service.ui.message;

/**
 * Creates a new archive (a drive of this computer) in a folder.
 */
public class CreateFolderArchiveRequestMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = -2540834708208935968L;

    private String path;

    public CreateFolderArchiveRequestMessage() {
    }

    public CreateFolderArchiveRequestMessage(String path) {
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
