package com.renrilin.os.file;

import java.io.File;

/**
 * A Mac volume's root folder, named after the volume rather than its path.
 */
public class MacRootRemotePath extends RemotePath {

    private static final long serialVersionUID = 4512086091870613554L;

    private final String volumeName;

    public MacRootRemotePath(String volumeName, File rootDir) {
        super(rootDir.getAbsolutePath(), true);
        this.volumeName = volumeName;
    }

    @Override
    public String getName() {
        return volumeName;
    }
}
