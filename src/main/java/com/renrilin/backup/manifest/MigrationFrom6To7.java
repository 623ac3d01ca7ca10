package com.renrilin.backup.manifest;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * Moves an open archive from manifest version 6 to 7 and leaves the 6>7 indicator file, from which
 * a lost version is recovered as 7.
 */
class MigrationFrom6To7 {

    private static final Logger log = Logger.getLogger(MigrationFrom6To7.class.getName());

    private final ManifestManager mgr;

    MigrationFrom6To7(ManifestManager mgr) {
        this.mgr = mgr;
    }

    void migrate() throws IOException {
        BackupArchiveProperties props = mgr.getProperties();
        props.setManifestVersion(7);
        props.store();
        new File(mgr.getMigration6To7IndicatorPath()).createNewFile();
        log.info("Manifest migrated 6>7; " + mgr);
    }
}
