package com.ixlatra.desktop.model;

import com.renrilin.backup.save.BackupStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The backup stats of this computer's destinations, one model per destination guid, made on
 * first use (empty until the service sends its stats).
 */
public class BackupStatsCollection extends Model {

    private final Map<Long, BackupStatsModel> targets = new HashMap<Long, BackupStatsModel>();

    public synchronized BackupStatsModel getTargetBackupStats(long targetGuid) {
        BackupStatsModel model = targets.get(targetGuid);
        if (model == null) {
            model = new BackupStatsModel(targetGuid);
            targets.put(targetGuid, model);
        }
        return model;
    }

    /**
     * Puts the stats in their destination's model and tells its observers, then this
     * collection's.
     */
    public void update(BackupStats stats) {
        BackupStatsModel model = getTargetBackupStats(stats.getTargetId());
        model.setStats(stats);
        model.notifyUpdate();
        notifyUpdate();
    }

    /**
     * Whether any destination is selected for backup.
     */
    public boolean isSelectedForBackup() {
        for (BackupStatsModel model : list()) {
            if (model.isSelectedForBackup()) {
                return true;
            }
        }
        return false;
    }

    private synchronized List<BackupStatsModel> list() {
        return new ArrayList<BackupStatsModel>(targets.values());
    }
}
