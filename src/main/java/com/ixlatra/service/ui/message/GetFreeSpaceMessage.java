/*
 * A UI request that names one Path whose free space the service should report; toString adds the
 * path to the base message text.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.io.path.Path;

/**
 * Asks for the free space at a path.
 */
public class GetFreeSpaceMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = -3790508198850178848L;

    private Path path;

    /**
     * Leaves path null, and toString then prints the word null.
     */
    public GetFreeSpaceMessage() {
    }

    public GetFreeSpaceMessage(Path path) {
        this.path = path;
    }

    public Path getPath() {
        return path;
    }

    @Override
    public String toString() {
        return super.toString() + "[path=" + path + "]";
    }
}
