package com.renrilin.backup.manifest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * All the versions of one backed-up file, oldest first, with the file (its path encrypted), as an
 * archive answers for the file's version list. Empty when the file is not in the archive.
 */
public class VersionSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private final SecureBackupFile backupFile;

    private final ArrayList<Version> versions = new ArrayList<Version>();

    /** No file, no versions. */
    public VersionSet() {
        this(null);
    }

    public VersionSet(SecureBackupFile backupFile) {
        this.backupFile = backupFile;
    }

    /** Versions are added oldest first. */
    public void add(Version version) {
        versions.add(version);
    }

    /** @return the file, null for an empty set */
    public SecureBackupFile getBackupFile() {
        return backupFile;
    }

    public List<Version> getVersions() {
        return Collections.unmodifiableList(versions);
    }

    public int size() {
        return versions.size();
    }

    public boolean isEmpty() {
        return versions.isEmpty();
    }

    @Override
    public String toString() {
        return "VersionSet[" + backupFile + ", versions=" + versions + "]";
    }
}
