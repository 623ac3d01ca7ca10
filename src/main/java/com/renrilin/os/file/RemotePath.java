package com.renrilin.os.file;

import com.renrilin.io.path.Path;

import java.io.File;

/**
 * A path of the service's computer as a UI client browses it, telling whether it exists there
 * (a selected path may be gone).
 */
public class RemotePath extends Path {

    private static final long serialVersionUID = 3429875479992039436L;

    private boolean exists;

    public RemotePath(String path, boolean directory) {
        super(path, directory);
    }

    public RemotePath(File file) {
        this(file.getAbsolutePath(), file.isDirectory());
    }

    public boolean isExists() {
        return exists;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }
}
