package com.renrilin.os.mac.io;

import com.renrilin.os.Volume;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Mac disk volumes.
 */
public class FileManager {

    private static final FileManager instance = new FileManager();

    public static FileManager getInstance() {
        return instance;
    }

    /**
     * @return each volume mounted under /Volumes by its folder name; the one that links to "/" is
     *         the root volume, with "/" as its folder
     */
    public List<Volume> getVolumes() throws IOException {
        final List<Volume> volumes = new ArrayList<Volume>();
        final File[] mounted = new File("/Volumes").listFiles();
        if (mounted != null) {
            for (File v : mounted) {
                final boolean root = v.getCanonicalPath().equals("/");
                volumes.add(new Volume(root ? new File("/") : v, v.getName()));
            }
        }
        return volumes;
    }

    /** @return true if the volume folder (under /Volumes) is mounted and readable */
    public boolean isValidVolume(File volume) {
        return volume.isDirectory() && volume.canRead();
    }
}
