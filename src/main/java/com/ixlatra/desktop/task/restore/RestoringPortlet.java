/*
 * The constructor registers itself as an observer of the queue and draws once. Every update
 * disposes all child labels and adds one label for each job of this user. The text key is done,
 * waiting or restoring, and is given the destination's name (or its id), the file count and the
 * formatted byte count.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.model.BackupStatsCollection;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.RestoreJobModel;
import com.ixlatra.desktop.model.RestoreJobQueueModel;
import com.ixlatra.desktop.model.UserModel;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.swt.component.AppComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * The user's restores in the service's queue, one line each: from which destination, what is
 * restored so far, done or waiting while the destination validates.
 */
public class RestoringPortlet extends AppComposite implements IModelObserver {

    private final UserModel user;

    private final RestoreJobQueueModel restoreQueue;

    private final BackupStatsCollection allBackupStats;

    public RestoringPortlet(Composite parent, UserModel user, RestoreJobQueueModel restoreQueue, BackupStatsCollection allBackupStats) {
        super(parent, RestoringPortlet.class.getSimpleName(), SWT.BORDER);
        this.user = user;
        this.restoreQueue = restoreQueue;
        this.allBackupStats = allBackupStats;
        setLayout(new GridLayout());
        restoreQueue.addObserver(this);
        // Without this first call, the portlet would stay empty until the queue next changed.
        handleModelUpdate(restoreQueue);
    }

    public void handleModelUpdate(RestoreJobQueueModel model) {
        // Every update rebuilds all lines from scratch rather than updating existing ones.
        for (Control c : getChildren()) {
            c.dispose();
        }
        for (RestoreJobModel jm : restoreQueue.list()) {
            // Jobs belonging to other users are skipped.
            if (jm.getSource().getUserId() != user.getUserId()) {
                continue;
            }
            RestoreJob job = jm.getJob();
            ComputerModel target = ComputerListModel.getInstance().getComputer(job.getTargetId());
            // A destination unknown to the computer list is shown by its numeric id.
            String from = target == null ? String.valueOf(job.getTargetId()) : target.getDisplayName();
            // A completed job is done. Otherwise it is waiting while its destination's stats say
            // validating, and restoring in any other case.
            String key = job.isCompleted() ? "done" : allBackupStats.getTargetBackupStats(job.getTargetId()).isValidating() ? "waiting" : "restoring";
            Label line = new Label(this, SWT.NONE);
            line.setText(getString(key, from, job.getNumFilesRestored(), CPFormatter.getFileSizeString(job.getNumBytesRestored())));
            line.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        }
        // Lays out again so the new labels are sized and placed.
        layout(true);
    }
}
