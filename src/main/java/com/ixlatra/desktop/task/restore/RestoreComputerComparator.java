package com.ixlatra.desktop.task.restore;

import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupNotReadyRules;

import java.util.Comparator;

/**
 * The order of the destinations to restore from: those available now first (connected, the
 * licence allows restoring from them, not validating, ready for a restore: the rules the restore
 * panel shows), then by name.
 */
public class RestoreComputerComparator implements Comparator<ComputerModel> {

    public int compare(ComputerModel a, ComputerModel b) {
        boolean availableA = isAvailable(a);
        boolean availableB = isAvailable(b);
        if (availableA != availableB) {
            return availableA ? -1 : 1;
        }
        return a.compareTo(b);
    }

    static boolean isAvailable(ComputerModel computer) {
        AppModel app = AppModel.getInstance();
        LicenseModel license = app.getLicenseModel();
        if (!computer.isConnected()) {
            return false;
        }
        if (!license.isAuthorized("admin.backup.restore") && !license.isAuthorized("admin.backup.any")) {
            return false;
        }
        if (computer.isCpc() && !license.isAuthorized("admin.backup.hosted")) {
            return false;
        }
        BackupStatsModel stats = app.getBackupStats().getTargetBackupStats(computer.getGuid());
        if (stats.isValidating()) {
            return false;
        }
        BackupNotReadyCode code = stats.getBackupNotReadyCode();
        return code == null || BackupNotReadyRules.isOkForRestore(code, computer.isRestoreServer());
    }
}
