/*
 * Plain stand-in for a macOS resource fork, reached only on a Mac, which these machines are not:
 * the fork of a file as the path macOS gives it (file/..namedfork/rsrc), and the file it belongs to.
 */
package com.renrilin.os.metadata;

import java.io.File;

public class ResourceFile extends File {

    private static final long serialVersionUID = 1L;

    private final File actualFile;

    public ResourceFile(File actualFile) {
        super(actualFile, "..namedfork/rsrc");
        this.actualFile = actualFile;
    }

    /** @return the file the fork belongs to */
    public File getActualFile() {
        return actualFile;
    }
}
