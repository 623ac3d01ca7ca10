package com.renrilin.os.mac.io;

import java.io.File;

/**
 * Mac disk volumes.
 */
public class FileManager {

    private static final FileManager instance = new FileManager();

    public static FileManager getInstance() {
        return instance;
    }

    /** @return true if the volume folder (under /Volumes) is mounted and readable */
    public boolean isValidVolume(File volume) {
        return volume.isDirectory() && volume.canRead();
    }
}
