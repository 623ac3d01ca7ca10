package com.renrilin.backup.manifest;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Moves an archive from manifest version 5 to 6, before its files are opened. From version 6 on the
 * block archive is a MultiBlockArchive; version 1 block files left in the folder are kept and
 * handled beside it (LegacyMultiBlockArchive), so only the version changes.
 */
class MigrationFrom5To6 {

    private static final Logger log = Logger.getLogger(MigrationFrom5To6.class.getName());

    private final ManifestManager mgr;

    MigrationFrom5To6(ManifestManager mgr) {
        this.mgr = mgr;
    }

    void migrate() throws IOException {
        BackupArchiveProperties props = mgr.getProperties();
        props.setManifestVersion(6);
        props.store();
        log.info("Manifest migrated 5>6; " + mgr);
    }
}
