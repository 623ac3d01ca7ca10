package com.ixlatra.service.ui.message;

import com.renrilin.io.path.Path;

/**
 * Asks for the children of a folder, with the selected paths below it that do not exist.
 */
public class GetChildrenPathsMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = 7673067674385820030L;

    private Path parentPath;

    public GetChildrenPathsMessage() {
    }

    public GetChildrenPathsMessage(Path parentPath) {
        this.parentPath = parentPath;
    }

    public Path getParentPath() {
        return parentPath;
    }

    @Override
    public String toString() {
        return super.toString() + "[parentPath=" + parentPath + "]";
    }
}
