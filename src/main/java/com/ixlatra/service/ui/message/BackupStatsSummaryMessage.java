/*
 * Carries a BackupStatsSummary for the whole service as the value of ValueMessage; the type alone
 * tells it apart from per-target stats.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.backup.BackupStatsSummary;

/**
 * The summary of the service's backup activity.
 */
public class BackupStatsSummaryMessage extends ValueMessage<BackupStatsSummary> {

    private static final long serialVersionUID = 7120873840398401966L;

    public BackupStatsSummaryMessage() {
    }

    public BackupStatsSummaryMessage(BackupStatsSummary summary) {
        super(summary);
    }
}
