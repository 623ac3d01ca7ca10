package com.ixlatra.service.text;

import com.ixlatra.service.CPText;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;

/**
 * What archive maintenance is doing, in words: the text "ArchiveMaintenanceStatus.&lt;reduce
 * state&gt;" while it runs with a known reduce state; null otherwise (the caller's own text
 * stands).
 */
public class ArchiveMaintenanceStatus {

    private ArchiveMaintenanceStatus() {
    }

    public static String getStatusLine(ArchiveMaintenanceStats stats) {
        if (stats == null || !stats.isRunning() || stats.getReduceState() == null) {
            return null;
        }
        return CPText.getString("ArchiveMaintenanceStatus." + stats.getReduceState());
    }
}
