/*
 * The constructor builds a four-column grid with three rows. The first row has an as-of check box
 * and date and time pickers, which stay disabled until the box is checked. The second has a
 * restore-to field spanning two columns and a browse button. The third has an overwrite check box
 * across the full width. Toggling the box or changing either picker sends a
 * VersionTimestampChangedEvent with the current getVersionTimestamp value, so unchecking sends 0.
 * The path and the overwrite choice are only read when asked for.
 */
package com.ixlatra.desktop.task.restore;

import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.swt.component.AppComposite;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * How to restore: the files as of a date and time (or the newest), into a folder (or where they
 * were), and whether to overwrite files there. A change of the time tells the listeners
 * (Event.VersionTimestampChangedEvent).
 */
public class RestoreOptionsSelector extends AppComposite {

    public interface Event {

        interface Listener {

            void handleEvent(VersionTimestampChangedEvent event);
        }

        class VersionTimestampChangedEvent implements IEvent {

            private final long versionTimestamp;

            public VersionTimestampChangedEvent(long versionTimestamp) {
                this.versionTimestamp = versionTimestamp;
            }

            public long getVersionTimestamp() {
                return versionTimestamp;
            }
        }
    }

    /**
     * The copy-on-write list lets listeners be added while an event is being delivered; each
     * listener gets the event through handleEvent(IEvent).
     */
    private final List<IListener> listeners = new CopyOnWriteArrayList<IListener>();

    private final Button asOf;

    private final DateTime date;

    private final DateTime time;

    private final Text restorePath;

    private final Button overwrite;

    public RestoreOptionsSelector(Composite parent) {
        super(parent, RestoreOptionsSelector.class.getSimpleName(), SWT.NONE);
        setLayout(new GridLayout(4, false));

        asOf = new Button(this, SWT.CHECK);
        asOf.setText(getString("asOf"));
        date = new DateTime(this, SWT.DATE | SWT.DROP_DOWN);
        time = new DateTime(this, SWT.TIME | SWT.SHORT);
        // The empty label fills the fourth column so the next widget starts a new row.
        new Label(this, SWT.NONE);
        date.setEnabled(false);
        time.setEnabled(false);
        // The pickers are enabled only while the box is checked, and the event fires in both
        // directions.
        asOf.addListener(SWT.Selection, e -> {
            date.setEnabled(asOf.getSelection());
            time.setEnabled(asOf.getSelection());
            fireTimestampChanged();
        });
        date.addListener(SWT.Selection, e -> fireTimestampChanged());
        time.addListener(SWT.Selection, e -> fireTimestampChanged());

        Label to = new Label(this, SWT.NONE);
        to.setText(getString("restoreTo"));
        restorePath = new Text(this, SWT.BORDER | SWT.SINGLE);
        // The hint shows while the field is empty; an empty field means the original location
        // (getRestorePath returns null).
        restorePath.setMessage(getString("originalLocation"));
        restorePath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        Button browse = new Button(this, SWT.PUSH);
        browse.setText(getString("browse"));
        browse.addListener(SWT.Selection, e -> {
            // DirectoryDialog.open returns null on cancel, which leaves the field unchanged.
            String dir = new DirectoryDialog(getShell()).open();
            if (dir != null) {
                restorePath.setText(dir);
            }
        });

        overwrite = new Button(this, SWT.CHECK);
        overwrite.setText(getString("overwrite"));
        overwrite.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1));
    }

    public void addListener(IListener listener) {
        listeners.add(listener);
    }

    private void fireTimestampChanged() {
        Event.VersionTimestampChangedEvent event = new Event.VersionTimestampChangedEvent(getVersionTimestamp());
        for (IListener l : listeners) {
            l.handleEvent(event);
        }
    }

    /**
     * @return the time chosen, or 0 for the newest versions
     */
    public long getVersionTimestamp() {
        if (!asOf.getSelection()) {
            return 0;
        }
        Calendar cal = Calendar.getInstance();
        // Clearing first drops the current seconds and milliseconds that getInstance filled in.
        cal.clear();
        // DateTime months are 0-based like Calendar's. Seconds 59 and milliseconds 999 move the
        // time to the end of the chosen minute, so 14:30 becomes 14:30:59.999 and versions made
        // during that minute are included. The default time zone applies.
        cal.set(date.getYear(), date.getMonth(), date.getDay(), time.getHours(), time.getMinutes(), 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTimeInMillis();
    }

    /**
     * @return the folder to restore into, null for where the files were
     */
    public String getRestorePath() {
        // Trimming makes a field of only spaces count as the original location.
        String path = restorePath.getText().trim();
        return path.isEmpty() ? null : path;
    }

    public void setRestorePath(String path) {
        // Null becomes empty, which brings the hint back.
        restorePath.setText(path == null ? "" : path);
    }

    public boolean isOverwrite() {
        return overwrite.getSelection();
    }
}
