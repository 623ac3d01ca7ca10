/*
 * Opens the full desktop through DesktopFixture and drives the pause button on the local folder
 * destination's row. The row's private status label and button are read by reflection. After each
 * click, the target's BackupStatsModel and the label text are polled: first the finished backup,
 * then a running one, then paused, then resumed.
 */
package com.ixlatra.desktop.task.backup;

import static com.ixlatra.desktop.DesktopFixture.dispatchUntil;

import com.ixlatra.desktop.DesktopFixture;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.renrilin.swt.component.ImageButton;

import java.io.File;
import java.lang.reflect.Field;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The row of a local folder destination against the running service; on a display (xvfb-run in CI).
 */
class BackupDestinationTest {

    @TempDir
    File tmp;

    /**
     * Reads a private field declared on BackupDestination itself; a renamed field fails here with
     * NoSuchFieldException.
     */
    private static Object field(BackupDestination row, String name) throws Exception {
        Field f = BackupDestination.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(row);
    }

    @Test
    void showsTheServicesStatusAndPausesAndResumesTheBackup() throws Exception {
        try (DesktopFixture d = new DesktopFixture(tmp)) {
            dispatchUntil(() -> d.desktop.getDestination(d.destination) != null, "the destination's row");
            BackupDestination row = d.desktop.getDestination(d.destination);
            Label status = (Label) field(row, "statusLine");
            ImageButton pause = (ImageButton) field(row, "pauseButton");
            BackupStatsModel stats = AppModel.getInstance().getBackupStats().getTargetBackupStats(d.destination);
            // The paused text from the row's resources is matched as a prefix of the status line.
            String paused = row.getString("status.backupPaused", "");

            // The fixture's first backup must be recorded and no longer selected before any click,
            // so the button starts from the idle state.
            dispatchUntil(() -> stats.getLastBackupTimestamp() > 0 && !status.getText().isEmpty() && !stats.isSelectedForBackup(),
                () -> "the completed backup's status, not " + status.getText());
            pause.notifyListeners(SWT.Selection, null); // play: backs up now
            dispatchUntil(() -> stats.isSelectedForBackup(), "the backup running");
            pause.notifyListeners(SWT.Selection, null); // pause for a day
            // Paused needs both model flags and the label prefix, so the check waits for the
            // service's update and not just the local click.
            dispatchUntil(() -> stats.isPaused() && !stats.isSelectedForBackup() && status.getText().startsWith(paused),
                () -> "the paused and stopped status, not " + status.getText());
            pause.notifyListeners(SWT.Selection, null); // play: resumes
            dispatchUntil(() -> !stats.isPaused() && !status.getText().startsWith(paused), () -> "the resumed status, not " + status.getText());
        }
    }
}
