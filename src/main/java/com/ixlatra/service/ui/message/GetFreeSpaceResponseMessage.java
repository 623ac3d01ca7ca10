/*
 * Returns the Path from a free-space request along with the space found there, so the client can
 * match the figure to the path it asked about.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.io.path.Path;

/**
 * The answer to a GetFreeSpaceMessage.
 */
public class GetFreeSpaceResponseMessage extends ServiceMessage {

    private static final long serialVersionUID = -457862376447942548L;

    private Path path;

    /**
     * A plain long with no unit fixed here; the no-arg constructor leaves it 0.
     */
    private long freeSpace;

    public GetFreeSpaceResponseMessage() {
    }

    public GetFreeSpaceResponseMessage(Path path, long freeSpace) {
        this.path = path;
        this.freeSpace = freeSpace;
    }

    public Path getPath() {
        return path;
    }

    public long getFreeSpace() {
        return freeSpace;
    }

    @Override
    public String toString() {
        return super.toString() + "[path=" + path + ", freeSpace=" + freeSpace + "]";
    }
}
