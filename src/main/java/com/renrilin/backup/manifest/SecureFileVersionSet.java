package com.renrilin.backup.manifest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * File versions with encrypted paths, as an archive answers a browse (the children of a folder)
 * or a search: one version per file.
 */
public class SecureFileVersionSet implements Serializable, Iterable<SecureFileVersion> {

    private static final long serialVersionUID = 1L;

    private final ArrayList<SecureFileVersion> fileVersions = new ArrayList<SecureFileVersion>();

    public SecureFileVersionSet() {
    }

    public void add(SecureFileVersion fileVersion) {
        fileVersions.add(fileVersion);
    }

    public List<SecureFileVersion> getFileVersions() {
        return Collections.unmodifiableList(fileVersions);
    }

    public int size() {
        return fileVersions.size();
    }

    public boolean isEmpty() {
        return fileVersions.isEmpty();
    }

    public Iterator<SecureFileVersion> iterator() {
        return getFileVersions().iterator();
    }

    @Override
    public String toString() {
        return "SecureFileVersionSet[size=" + fileVersions.size() + "]";
    }
}
