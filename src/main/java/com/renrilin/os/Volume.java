package com.renrilin.os;

import java.io.File;
import java.io.Serializable;

/**
 * A mounted file system, by its root folder ("/", "C:\", "/Volumes/Backup").
 */
public class Volume implements Serializable {

    private static final long serialVersionUID = 1L;

    private final File rootDir;

    private final String name;

    public Volume(File rootDir, String name) {
        this.rootDir = rootDir;
        this.name = name;
    }

    public File getRootDir() {
        return rootDir;
    }

    /** @return the volume's name: the root's own path, or the folder name under /Volumes */
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Volume && rootDir.equals(((Volume) o).rootDir);
    }

    @Override
    public int hashCode() {
        return rootDir.hashCode();
    }

    @Override
    public String toString() {
        return "Volume[" + name + ", " + rootDir + "]";
    }
}
