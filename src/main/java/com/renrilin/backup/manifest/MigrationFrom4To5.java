package com.renrilin.backup.manifest;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Moves an archive from manifest version 4 to 5. The files of the two versions do not differ here,
 * so only the version changes.
 */
class MigrationFrom4To5 {

    private static final Logger log = Logger.getLogger(MigrationFrom4To5.class.getName());

    void migrate(ManifestManager mgr) throws IOException {
        BackupArchiveProperties props = mgr.getProperties();
        props.setManifestVersion(5);
        props.store();
        log.info("Manifest migrated 4>5; " + mgr);
    }
}
