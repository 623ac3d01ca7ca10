package com.renrilin.backup;

/**
 * Which not-ready states of a backup still allow a restore from it.
 */
public final class BackupNotReadyRules {

    private BackupNotReadyRules() {
    }

    /**
     * A reduced capacity only stops new backups, so the archive can be restored from. The states
     * of this archive's backup intake (disabled, busy, migration needed) do not matter when the
     * restore reads elsewhere: another source's archive on the same destination, or a restore
     * server, which takes no backups. An archive that is missing, being moved or not reachable
     * cannot be restored from.
     *
     * @param related true when restoring another source's files, or from a restore server
     * @return true if a restore may go on in this state
     */
    public static boolean isOkForRestore(BackupNotReadyCode code, boolean related) {
        switch (code) {
        case CAPACITY_REDUCED:
            return true;
        case DISABLED:
        case BUSY:
        case MANIFEST_MIGRATION_NEEDED:
            return related;
        default:
            return false;
        }
    }
}
