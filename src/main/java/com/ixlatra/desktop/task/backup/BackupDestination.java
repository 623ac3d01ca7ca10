/*
 * Shows one backup destination as a row of SWT controls: an optional status icon and name link, an
 * optional fee note, a progress bar with a pause/resume button or a start button, a one-line
 * status, and a collapsible grid of details. The constructor registers this row as an observer on
 * seven models: config, scan stats, computer, this destination's backup stats, restore queue,
 * license and system. Each update goes to modelUpdate, refreshStatusLineText or refreshIcon, which
 * rebuild visibility, skins and texts from the current model state and then lay the row out again.
 * User actions go out through Services as a destination save, a pause or resume, or a reauthorize
 * command, and the save reply comes back through receiveMessage by way of the response proxy. When
 * rememberExpand is set, the expanded state of the detail grid is read from and written to
 * DesktopProperties under the computer's guid.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.ixlatra.common.config.RunWindow;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.common.util.DailyEvent;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.actions.ShowDestinationsAction;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPFormBuilder;
import com.ixlatra.desktop.layout.CPFormLayoutDataBuilder;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupStatsCollection;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.Model;
import com.ixlatra.desktop.model.RestoreJobQueueModel;
import com.ixlatra.desktop.model.ScanStatsModel;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.ixlatra.service.CPText;
import com.ixlatra.service.text.ArchiveMaintenanceStatus;
import com.ixlatra.service.text.OutOfSpaceReason;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.renrilin.auth.ExpireLicense;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.FileTodo;
import com.renrilin.os.metadata.ResourceFile;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.CustomText;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.component.ImageWidget;
import com.renrilin.swt.component.ProgressBar;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.io.File;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

/**
 * One row per destination computer; all state is read from the shared models on each refresh, so
 * the only state kept here is in the few mutable fields below.
 */
public class BackupDestination extends AppComposite implements IModelObserver {
    static private final Logger log = Logger.getLogger(BackupDestination.class.getName());

    /**
     * Width in pixels given to each name label in the first column of the detail grid; applied in
     * layoutControls.
     */
    static private final int DETAIL_NAME_WIDTH = 70;

    /**
     * Holds 24*60*60*1000 = 86,400,000, which is one day in milliseconds; clickPause adds it to
     * the current time to form the resume timestamp.
     */
    static private long BACKUP_PAUSE_MINUTES = 24 * 60 * 60 * 1000;

    /**
     * Receives the reply to saveDestination and passes it to receiveMessage on this widget; it is
     * built with this widget's display.
     */
    final private UIMessageReceiverProxy responseProxy = new UIMessageReceiverProxy(this, getDisplay());

    final private AppModel appModel;
    final private ConfigModel config;
    final private ComputerModel computer;
    /**
     * Stats for this destination only, looked up by the computer's guid in the constructor; most
     * visibility and text decisions read this model.
     */
    final private BackupStatsModel backupStats;
    /**
     * Stats across destinations; it is not observed, and its isSelectedForBackup result only gates
     * the "next backup" status text.
     */
    final private BackupStatsCollection allBackupStats;
    final private ScanStatsModel scanStats;
    final private RestoreJobQueueModel restoreQueue;
    final private LicenseModel license;
    final private SystemModel system;

    final private CPFormBuilder form;

    /**
     * Icon and name are null when the row is built without a name, and fees is null for a channel
     * partner, so every use of them checks for null first.
     */
    final private ImageWidget icon;
    final private Link name;
    final private Label fees;
    final private ProgressBar progress;
    final private Button use;
    final private Link cpcSignUpLink;
    final private ImageButton pauseButton;
    final private Label statusLine;
    final private ImageButton expandButton;

    /**
     * Three-column grid: name label, value, and a third cell that only the sending row uses for
     * its percentage.
     */
    final private GridFormBuilder detailForm;
    final private Label detailTodoName;
    final private Label detailTodoValue;
    final private Label detailCompletedName;
    final private Label detailCompletedValue;
    final private Label detailLastBackupName;
    final private Label detailLastBackupValue;

    /**
     * Third detail row: a label, a middle-trimmed file path and a completion percentage for the
     * file currently being sent or analyzed.
     */
    final private Label detailSendingLabel;
    final private CustomText detailSendingFile;
    final private Label detailSendingFileComplete;
    /**
     * Multi-line diagnostic dump, visible only when FINER logging is on for the BackupStats or
     * ScanStats logger.
     */
    final private Label detailStatName;
    final private Label detailStatValue;

    /**
     * Set while the mouse is over the pause button; when non-empty it replaces the computed status
     * text in refreshStatusLineText.
     */
    private String overridingStatusText;
    /**
     * Name and target flag last written to the name link, so the link is trimmed and reset only
     * when one of them changes.
     */
    private String currentComputerName;
    private boolean currentComputerNameTarget;

    /**
     * Scanning flag seen by the previous scan-stats update, used to detect a change between
     * scanning and not scanning.
     */
    private boolean scanning = false;

    /**
     * Enclosing panel that layoutView(true) also lays out, so a change in this row's height
     * reaches the panel.
     */
    private final AppComposite parentPanel;
    private final boolean rememberExpand;
    /**
     * Non-null only between clickStartUsing and the save reply or disposal; this class created it,
     * so it must dispose it and reset the shell cursor.
     */
    private Cursor waitCursor = null;

    /**
     * Builds every control, hooks up listeners and observers, applies the stored expand state,
     * fills all texts with modelUpdate(null) and then sets the layout; includeName adds the icon
     * and name link, channelPartner drops the fee label.
     */
    public BackupDestination(AppComposite parent, AppComposite panel, AppModel app, ComputerModel computer,
        boolean channelPartner, boolean includeName, boolean rememberExpand) {
        super(parent, BackupDestinationPortlet.ID, SWT.DOUBLE_BUFFERED);

        // Anonymous listeners below reach the row's fields and methods through this reference.
        final BackupDestination self = this;
        this.form = new CPFormBuilder(this);
        this.form.setFormLayoutDataBuilder(new CPFormLayoutDataBuilder().spacing(5, 0));
        setBackground(CPColor._CommonColor.WHITE);

        this.appModel = app;
        this.config = app.getConfigModel();
        // Registers this row with each model it reads, so a change in any of them triggers a
        // refresh.
        this.config.addObserver(this);
        this.scanStats = app.getScanStats();
        this.scanStats.addObserver(this);
        this.allBackupStats = app.getBackupStats();
        this.computer = computer;
        this.computer.addObserver(this);
        // Must follow the assignment of computer, because the per-destination stats are found by
        // its guid.
        this.backupStats = this.allBackupStats.getTargetBackupStats(this.computer.getGuid());
        this.backupStats.addObserver(this);
        this.restoreQueue = app.getRestoreJobQueueModel();
        this.restoreQueue.addObserver(this);
        this.license = app.getLicenseModel();
        this.license.addObserver(this);
        this.system = app.getSystem();
        this.system.addObserver(this);

        this.parentPanel = panel;
        this.rememberExpand = rememberExpand;

        // Without a name the icon and link are never created, and refreshIcon and the name code in
        // modelUpdate return early or skip.
        if (includeName) {
            this.icon = this.form.createImage(CPImage.getImage("computer_dot_gray"), SWT.DOUBLE_BUFFERED);
            this.icon.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseDoubleClick(MouseEvent e) {
                    // Double-clicking the icon only reruns layoutControls; no model data changes.
                    self.layoutControls();
                }
            });
            this.name = this.form.createLink();
            this.name.addSelectionListener(new SelectionListener() {
                public void widgetDefaultSelected(SelectionEvent e) {
                }

                public void widgetSelected(SelectionEvent e) {
                    // Selecting the name link opens the destinations view for this computer's
                    // guid.
                    ActionManager.run(new ShowDestinationsAction(self.computer.getGuid()));
                }
            });
        } else {
            this.icon = null;
            this.name = null;
        }

        // The fee label is created only when the row is not for a channel partner; its text and
        // visibility are set in modelUpdate.
        if (!channelPartner) {
            this.fees = this.form.createLabel();
            this.fees.setFont(CPFont.SMALL);
            this.fees.setForeground(CPColor.FADED_TEXT);
        } else {
            this.fees = null;
        }

        // Hidden until modelUpdate decides, since it is shown only for a target that is not an
        // expired CPC trial.
        this.progress = this.form.createProgress(CPImage.getProgressSkin("progress_inactive"));
        this.progress.setVisible(false);
        this.use = this.form.createButton("button.startBackup");
        this.use.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            public void widgetSelected(SelectionEvent e) {
                // The start button turns this computer into a backup target; see clickStartUsing.
                self.clickStartUsing();
            }
        });

        this.cpcSignUpLink = this.form.createLink("cpc.signupLink");
        this.cpcSignUpLink.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // For an SWT Link, the selection event text is the target of the anchor that was
                // clicked, so the sign-up URL comes from the link markup.
                ActionManager.run(new LaunchBrowserAction(e.text, true));
            }
        });

        this.pauseButton = this.form.createImageButton("button_pause");
        this.pauseButton.setVisible(false);
        // On hover the status line describes what a click would do: "resume" when the destination
        // is not selected for backup, otherwise "pause".
        this.pauseButton.addMouseTrackListener(new MouseTrackAdapter() {
            @Override
            public void mouseEnter(MouseEvent event) {
                if (!self.backupStats.isSelectedForBackup()) {
                    self.overridingStatusText = self.form.getString("status.resume");
                } else {
                    self.overridingStatusText = self.form.getString("status.pause");
                }
                refreshStatusLineText();
            }

            @Override
            public void mouseExit(MouseEvent event) {
                // Clearing the override restores the computed text; the full layout follows
                // because the text width may have changed.
                self.overridingStatusText = null;
                self.refreshStatusLineText();

                self.layout(true, true);
            }
        });
        this.pauseButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Without the "admin.backup.any" permission the button sends a reauthorize command
                // instead of pausing or resuming.
                boolean noBackup = !license.isAuthorized("admin.backup.any");
                if (noBackup) {
                    self.clickSpecialReauthorize();
                } else {
                    self.clickPause();
                }
            }
        });

        this.statusLine = this.form.createLabel();
        this.statusLine.setForeground(CPColor.FADED_TEXT);
        this.statusLine.setFont(CPFont.SMALL);

        // Starts with the "less" skin; showDetail swaps it to match the expanded state.
        this.expandButton = this.form.createImageButton("button_detailsLess");
        this.expandButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                self.toggleDetail();
            }
        });

        // The detail grid lives in its own child composite, so the outer form can include or
        // exclude it as one block.
        AppComposite c = this.form.createChild("detail");
        this.detailForm = new CPGridFormBuilder(c);
        this.detailForm.setFont(CPFont.SMALL);
        this.detailForm.setColor(CPColor.FADED_TEXT);
        c.setBackground(CPColor._CommonColor.WHITE);
        this.detailTodoName = this.detailForm.createLabel();
        this.detailTodoValue = this.detailForm.createLabel();
        this.detailCompletedName = this.detailForm.createLabel();
        this.detailCompletedValue = this.detailForm.createLabel();
        this.detailLastBackupName = this.detailForm.createLabel();
        this.detailLastBackupValue = this.detailForm.createLabel();
        this.detailSendingLabel = this.detailForm.createLabel();
        this.detailSendingFile = this.detailForm.createCustomText();
        // Middle trimming keeps both the start and the end of a long file path visible.
        this.detailSendingFile.setTrim(SWTUtil.TextTrim.MIDDLE);
        this.detailSendingFileComplete = this.detailForm.createLabel();
        this.detailStatName = this.detailForm.createLabel();
        this.detailStatValue = this.detailForm.createLabel();

        // If the row is disposed before the save reply arrives, the wait cursor is released here
        // and the shell cursor reset; otherwise it would stay in place.
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent event) {
                if (waitCursor != null) {
                    waitCursor.dispose();
                    waitCursor = null;
                    getShell().setCursor(null);
                }
            }
        });

        // The stored expand state is used only when rememberExpand is set; otherwise the detail
        // grid starts collapsed.
        boolean expanded = this.rememberExpand && DesktopProperties.getInstance().isExpandedDestination(this.computer.getGuid());
        showDetail(expanded);

        // A null model counts as an initial update, which makes modelUpdate also fill the name
        // link.
        modelUpdate(null);

        // Passes 60,000 ms (one minute) to scheduleRefresh; time-based texts such as elapsed
        // durations are refreshed in handleEvent.
        scheduleRefresh(1 * 60 * 1000);

        // Runs after every control exists, because the attachments refer to one another.
        layoutControls();
    }

    /**
     * Marks a clone of the computer object as a target and sends it with saveDestination; the
     * result comes back later through receiveMessage.
     */
    protected void clickStartUsing() {
        Computer saveComputer = (Computer) this.computer.getComputerObject().clone();
        saveComputer.setTarget(true);
        Services.getInstance().saveDestination(saveComputer.getGuid(), saveComputer, null, this.responseProxy);

        // The button stays disabled and the wait cursor stays on until the reply arrives, which
        // blocks repeated clicks while the save is pending.
        use.setEnabled(false);
        this.waitCursor = new Cursor(getShell().getDisplay(), SWT.CURSOR_WAIT);
        getShell().setCursor(waitCursor);
    }

    /**
     * Toggles the backup: pauses it when selected for backup, otherwise resumes it.
     */
    protected void clickPause() {
        // When selected for backup, resumeAt is the current time plus one day (for example
        // 1,000,000 becomes 87,400,000); otherwise it is 0, which is sent to resume.
        ComputerModel cm = this.computer;
        if (cm != null) {
            long resumeAt = this.backupStats.isSelectedForBackup() ? Time.getNowInMillis() + BACKUP_PAUSE_MINUTES : 0;
            Services.getInstance().pauseBackup(cm.getGuid(), resumeAt);
        }
    }

    protected void clickSpecialReauthorize() {
        // Sends the plain "reauthorize" command string to the service; no reply is handled here.
        Services.getInstance().sendCommand("reauthorize");
    }

    @Override
    public void layoutControls() {
        // Rebuilds all form attachments from scratch; showDetail calls it after each expand or
        // collapse.
        this.form.layout().compact();

        // Three columns with 5-pixel spacing; every name label gets the same fixed width so the
        // values line up.
        this.detailForm.layout().compact().spacing(5, 5).columns(3);
        this.detailForm.layout(this.detailTodoName).size(DETAIL_NAME_WIDTH, -1);
        this.detailForm.layout(this.detailCompletedName).size(DETAIL_NAME_WIDTH, -1);
        this.detailForm.layout(this.detailLastBackupName).size(DETAIL_NAME_WIDTH, -1);
        this.detailForm.layout(this.detailSendingLabel).size(DETAIL_NAME_WIDTH, -1);

        //first line
        int nameTopAdjustment = 0;
        // With a name the first line runs icon, name, progress, pause button, start button; the
        // per-OS top offset pushes the name text down against the start button (Mac 8, Linux and
        // Windows 3, other systems 0).
        if (this.name != null) {
            this.form.layout(this.icon).leftEdge(this.use);

            if (SystemProperties.isOs(Os.Macintosh)) {
                nameTopAdjustment = 8;
            } else if (SystemProperties.isOs(Os.Linux)) {
                nameTopAdjustment = 3;
            } else if (SystemProperties.isOs(Os.Windows)) {
                nameTopAdjustment = 3;
            }

            // The name's top is attached to the start button's top plus the OS offset; the sign-up
            // link later reuses the same offset.
            this.form.layout(this.name).after(this.icon).top(new FormAttachment(this.use, nameTopAdjustment, SWT.TOP));
            // The progress bar spans from after the name, centered on the start button, to 5
            // pixels left of the pause button.
            this.form.layout(this.progress).after(this.name, this.use, SWT.CENTER)
                .right(new FormAttachment(this.pauseButton, -5, SWT.LEFT));
            if (this.fees != null) {
                this.form.layout(this.fees).after(this.name);
            }
        } else {
            // Without a name the progress bar and fee label start at the left edge instead.
            this.form.layout(this.progress).leftEdge(this.use).right(new FormAttachment(this.pauseButton, -5, SWT.LEFT));
            if (this.fees != null) {
                this.form.layout(this.fees).leftEdge(this.use);
            }
        }

        // The start button sits in the top-right corner, and the pause button is placed to the
        // right of the progress bar.
        this.form.layout(this.use).rightEdge().topEdge();
        this.form.layout(this.pauseButton).spacing(2, 0).rightEdge(this.progress);

        //second line
        this.form.layout(this.statusLine).spacing(0, 2).below(this.progress);
        this.form.layout(this.expandButton).spacing(4, 0).after(this.statusLine);

        //third line
        this.form.layout(this.detailForm.getComposite()).spacing(0, 5).below(this.statusLine).rightEdge().bottomEdge();

        //cpc signup link
        this.form.layout(this.cpcSignUpLink).left(new FormAttachment(this.use, 0, SWT.CENTER)).top(
                new FormAttachment(this.use, nameTopAdjustment, SWT.TOP));

        //detail elements
        this.detailForm.layout(this.detailTodoValue).fill(true, false).span(2);
        this.detailForm.layout(this.detailCompletedValue).fill(true, false).span(2);
        this.detailForm.layout(this.detailSendingFile).fill(true, false);
        // The stat name and value are multi-line, so both are top-aligned to keep their lines
        // matched.
        this.detailForm.layout(this.detailStatName).align(-1, SWT.TOP);
        this.detailForm.layout(this.detailStatValue).fill(true, false).span(2).align(-1, SWT.TOP);
        this.detailForm.layout(this.detailLastBackupValue).fill(true, false).span(2);
    }

    /**
     * Lays out this row; with panel true the parent panel is laid out too, which is needed when
     * the row's height changes.
     */
    public void layoutView(boolean panel) {
        super.layout(true, true);
        if (panel)
            this.parentPanel.layout(true, true);
    }

    public ComputerModel getComputer() {
        return this.computer;
    }

    static private String getTodoFilename(FileTodo todo) {
        String filename = null;
        if (todo != null) {
            BackupFile bfile = todo.getBackupFile();
            if (bfile != null) {
                File file = bfile.getSourceFile();
                if (file instanceof ResourceFile) {
                    file = ((ResourceFile) file).getActualFile();
                }
                filename = CPFormatter.getPath(file);
            }
        }
        return filename;
    }

    /**
     * Uses the detail composite's current visibility as the state to flip, then lays out the
     * parent panel so the row can grow or shrink.
     */
    private void toggleDetail() {
        showDetail(!this.detailForm.getComposite().isVisible());
        layoutView(true);
    }

    /**
     * Includes or excludes the detail grid, sets the matching expand button skin, and stores the
     * choice per guid when rememberExpand is set.
     */
    private void showDetail(boolean show) {
        this.form.layout(this.detailForm.getComposite()).include(show);
        if (show) {
            this.expandButton.setSkin(CPImage.getButtonSkin("button_detailsMore"));

            // Showing fills the detail texts right away; while the grid is hidden, refreshDetail
            // does nothing.
            refreshDetail();

            // log the stats when expanding the detail if logging is finer
            Logger backupStatsLogger = Logger.getLogger(BackupStats.class.getName());
            // When FINER logging is on, the stats are also written to the log on each expand.
            if (backupStatsLogger.isLoggable(Level.FINER) && !this.backupStats.isEmpty()) {
                backupStatsLogger.finer(this.backupStats.getStats().toString());
            }
        } else {
            this.expandButton.setSkin(CPImage.getButtonSkin("button_detailsLess"));

            // On collapse the sending row is excluded as well; refreshDetail includes it again
            // when the detail grid is next filled.
            this.detailForm.layout(this.detailSendingLabel).include(false);
            this.detailForm.layout(this.detailSendingFile).include(false);
            this.detailForm.layout(this.detailSendingFileComplete).include(false);
        }

        if (this.rememberExpand) {
            DesktopProperties.getInstance().setExpandedDestinations(this.computer.getGuid(), show);
        }
        layoutControls();
    }

    /**
     * A config change can move the backup run window, which affects the "scheduled" status.
     */
    public void handleModelUpdate(ConfigModel model) {
        refreshStatusLineText();
    }

    /**
     * Scan updates matter only while the progress bar is shown. An update is passed on when
     * scanning starts, and on every update while not scanning; repeated updates during a scan
     * (true then true) are dropped, since the bar is indeterminate then.
     */
    public void handleModelUpdate(ScanStatsModel model) {
        boolean cpcExpired = isCpcExpired();
        boolean showProgress = this.computer.isTarget() && !cpcExpired;
        if (showProgress) {
            boolean update = (model.isScanning() != this.scanning) || !model.isScanning();
            this.scanning = model.isScanning();
            if (update) {
                modelUpdate(model);
            }
        }
    }

    public void handleModelUpdate(ComputerModel model) {
        modelUpdate(model);
    }

    public void handleModelUpdate(BackupStatsModel model) {
        modelUpdate(model);
    }

    public void handleModelUpdate(RestoreJobQueueModel model) {
        modelUpdate(model);
    }

    public void handleModelUpdate(LicenseModel model) {
        modelUpdate(model);
    }

    /**
     * System busy or paused state affects only the status line, so no full modelUpdate is needed.
     */
    public void handleModelUpdate(SystemModel model) {
        refreshStatusLineText();
        layoutView(false);
    }

    /**
     * The periodic refresh updates the time-dependent texts: the icon tooltip's connected duration
     * and the status line's durations.
     */
    public void handleEvent(AppComposite.UIRefreshEvent event) {
        refreshIcon();
        refreshStatusLineText();
        layoutView(false);
    }

    /**
     * True only for a CPC computer with an authorized license in the EXPIRED_FREE_TRIAL state;
     * refreshStatusLineText computes the same test inline.
     */
    private boolean isCpcExpired() {
        boolean cpcExpired = this.computer.isCpc() && this.license.isAuthorized()
            && CPRule.getCPCLicenseState(this.license.getLicense()) == CPRule.CPCLicenseState.EXPIRED_FREE_TRIAL;
        return cpcExpired;
    }

    /**
     * Full refresh: recomputes progress, name, fees, start button, sign-up link, pause button
     * state and tooltip, status line and details, then lays out the parent panel; the model
     * argument is used only for logging and to decide whether to refresh the name.
     */
    public void modelUpdate(Model model) {
        if (log.isLoggable(Level.FINEST)) {
            if (model != null) {
                // The "####" number pattern prints the guid without grouping separators, for
                // example 12345 rather than 12,345.
                log.finest(MessageFormat.format("modelUpdate  (guid={0,number,####}, {1})", this.computer.getGuid(), model.getClass()
                    .getSimpleName()));
            } else {
                log.finest(MessageFormat.format("modelUpdate  (guid={0,number,####})", this.computer.getGuid()));
            }
        }

        // Computed before any widget changes and applied to the progress bar further down.
        double ratio = this.scanStats.getCompletedRatio(this.backupStats);

        boolean cpcExpired = isCpcExpired();

        refreshIcon();

        // The active skin marks a destination that is selected for backup.
        String progressStyle = "progress_inactive";
        if (this.backupStats.isSelectedForBackup()) {
            progressStyle = "progress_active";
        }
        this.progress.setSkin(CPImage.getProgressSkin(progressStyle));
        // During a scan the bar is indeterminate, since the completed ratio is not settled yet.
        this.progress.setIndeterminate(this.scanStats.isScanning());

        if (this.name != null) {
            // The name is refreshed only for the initial call or computer updates, and only when
            // the display name or the target flag differs from the cached values.
            if ((model == null) || (model == this.computer)) {
                String longName = this.computer.getDisplayName();
                if (!LangUtils.hasValue(this.currentComputerName) || !this.currentComputerName.equals(longName)
                    || this.currentComputerNameTarget != this.computer.isTarget()) {
                    this.currentComputerName = longName;
                    this.currentComputerNameTarget = this.computer.isTarget();

                    // A target gets 137 pixels and a non-target 180, since a target's row also
                    // holds the progress bar; the width is fixed on the layout only for a target.
                    int widthInPixels = this.computer.isTarget() ? 137 : 180;
                    String trimmedName = SWTUtil.trim(this, longName, widthInPixels, SWTUtil.TextTrim.RIGHT);
                    trimmedName = SWTUtil.link(trimmedName);
                    SWTUtil.setText(this.name, trimmedName);
                    if (this.computer.isTarget()) {
                        this.form.layout(this.name).size(widthInPixels, -1);
                    }
                }
            }
        }

        // The fee text depends on the CPC license state and is empty when the license is not
        // authorized; the final else covers every state not tested above, such as an expired free
        // trial.
        if (this.fees != null) {
            String feeText = "";

            if (this.license.isAuthorized()) {
                ILicense lic = this.license.getLicense();
                CPRule.CPCLicenseState state = CPRule.getCPCLicenseState(lic);

                if (state.equals(CPRule.CPCLicenseState.ACTIVE_SUBSCRIPTION)) {
                    feeText = getString("cpcFee.activeSubscription");
                } else if (state.equals(CPRule.CPCLicenseState.ACTIVE_FREE_TRIAL)) {
                    ExpireLicense expireLicense = this.license.getCPCHostedFreeTrialLicense();
                    // Milliseconds until the hosted trial expires; an expiry three days away gives
                    // 259,200,000 ms, formatted as an elapsed-time string.
                    long remaining = expireLicense.getExpireDate() - Time.getNowInMillis();
                    String duration = CPText.getElapsedTimeString(remaining, true);
                    feeText = getString("cpcFee.activeFreeTrial", duration);
                } else if (state.equals(CPRule.CPCLicenseState.EXPIRED_SUBSCRIPTION)) {
                    feeText = getString("cpcFee.expiredSubscription");
                } else {
                    feeText = getString("cpcFee.expiredFreeTrial");
                }
            }
            SWTUtil.setText(this.fees, feeText);
            // The fee note shows only for CPC computers that are not targets, or that are targets
            // whose free trial has expired.
            this.fees.setVisible(this.computer.isCpc() && (!this.computer.isTarget() || cpcExpired));
        }

        boolean showProgress = this.computer.isTarget() && !cpcExpired;
        this.progress.setVisible(showProgress);
        this.progress.setCompleteRatio(ratio);

        // The start button shows for non-targets unless they are CPC computers without
        // "admin.backup.hosted". It is re-enabled only on a change from hidden to shown, so a
        // button disabled while a save is pending stays disabled while it remains visible.
        boolean useWasVisible = this.use.isVisible();
        boolean cpcNoBackup = this.computer.isCpc() && !this.license.isAuthorized("admin.backup.hosted");
        boolean target = this.computer.isTarget();
        boolean visible = !target && !cpcNoBackup;
        this.use.setVisible(visible);
        if (!useWasVisible && visible) {
            this.use.setEnabled(true);
        }

        // The sign-up link replaces the progress controls when the CPC trial has expired.
        this.cpcSignUpLink.setVisible(cpcExpired);

        // The pause button needs a target that is neither a CPC without hosted permission nor an
        // expired trial; all of its state is set inside this block.
        boolean showPauseButton = this.computer.isTarget() && !cpcNoBackup && !cpcExpired;
        this.pauseButton.setVisible(showPauseButton);
        if (showPauseButton) {
            boolean running = false;
            // Running means selected for backup and not paused; that shows the pause skin, and any
            // other state shows the play skin.
            if (!this.backupStats.isPaused() && this.backupStats.isSelectedForBackup()) {
                this.pauseButton.setSkin(CPImage.getButtonSkin("button_pause"));
                running = true;
            } else {
                this.pauseButton.setSkin(CPImage.getButtonSkin("button_play"));
            }

            String reasonDisabled = null;
            // For the play skin, the first matching condition gives the reason to disable it:
            // paused (no reason, so resume stays clickable), disconnected, out of space, not
            // ready, restoring, validating, outside the run window, or complete.
            if (!running) {
                // Only perform the run window calculation if the pause button is going to matter
                boolean withinSchedule = true;
                // The run window is checked only when it is not "always run"; if the times fail to
                // parse, the warning is logged and withinSchedule stays true.
                RunWindow window = this.config.getConfig().serviceBackup.backupRunWindow.getValue();
                if (!window.isAlwaysRun()) {
                    try {
                        DailyEvent event = new DailyEvent(window.getStartTimeOfDay(), window.getEndTimeOfDay());
                        withinSchedule = event.within();
                    } catch (ParseException e) {
                        log.log(Level.WARNING, e.getMessage(), e);
                    }
                }

                if (this.backupStats.isPaused()) {
                    reasonDisabled = null;
                } else if (!this.computer.isConnected()) {
                    reasonDisabled = this.form.getString("status.waitingOnConnection");
                } else if (this.backupStats.isOutOfSpace()) {
                    String reasonText = OutOfSpaceReason.getReasonText(this.backupStats.getOutOfSpace());
                    reasonDisabled = this.form.getString("status.outofspace", reasonText);
                } else if (!this.backupStats.isBackupReady()) {
                    BackupNotReadyCode nrc = this.backupStats.getBackupNotReadyCode();
                    if (nrc == null)
                        nrc = BackupNotReadyCode.NOT_AVAILABLE;
                    // Builds a message key such as "status.BackupNotReadyCode." plus
                    // nrc.toString(); a missing code falls back to NOT_AVAILABLE, so the key is
                    // never built from null.
                    String enumKey = BackupNotReadyCode.class.getSimpleName() + "." + nrc.toString();
                    String why = this.form.getString("status." + enumKey);
                    reasonDisabled = this.form.getString("status.notReady", why);
                } else if (this.restoreQueue.isRestoring(false)) {
                    reasonDisabled = this.form.getString("status.restoring");
                } else if (this.backupStats.isValidating()) {
                    reasonDisabled = this.form.getString("status.validating");
                } else if (!withinSchedule) {
                    String timeValue = window.getStartTimeOfDay();
                    try {
                        // The start time is parsed as HH:mm and shown in the locale's short time
                        // style; if parsing fails, the raw string is shown.
                        java.util.Date d = Time.parseDateFromString("HH:mm", window.getStartTimeOfDay());
                        DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
                        timeValue = df.format(d);
                    } catch (ParseException e) {
                        log.log(Level.WARNING, e.getMessage(), e);
                    }
                    reasonDisabled = this.form.getString("status.scheduled", timeValue);
                } else {
                    // Last check: the isBackupComplete variant with true as its third argument,
                    // the one labelled "none scheduled" in the debug stats, disables the button
                    // with the "complete" text.
                    boolean complete = CPRule.isBackupComplete(this.backupStats.getStats(), this.scanStats.isScanning(), true);
                    if (complete) {
                        reasonDisabled = this.form.getString("status.complete");
                    }
                }
            }

            // A disabled button shows its reason as a tooltip, which is set only when it differs
            // from the current one; an enabled button has no tooltip.
            if (LangUtils.hasValue(reasonDisabled)) {
                this.pauseButton.setEnabled(false);
                if (!reasonDisabled.equals(this.pauseButton.getToolTipText())) {
                    this.pauseButton.setToolTipText(reasonDisabled);
                }
            } else {
                this.pauseButton.setEnabled(true);
                this.pauseButton.setToolTipText(null);
            }

            // Forces a repaint so a changed skin or enabled state shows at once.
            this.pauseButton.redraw();
        }

        //update status line text
        refreshStatusLineText();

        //update detail text ...
        refreshDetail();
        // Lays out the parent panel too, since visibility changes above can alter the row's
        // height.
        layoutView(true);
    }

    /**
     * Picks the status dot and tooltip; it returns at once for rows built without a name, where
     * icon is null.
     */
    private void refreshIcon() {
        if (this.icon == null) {
            return;
        }

        boolean cpcExpired = isCpcExpired();

        // This uses the isBackupComplete variant with false as its third argument, labelled
        // "ignores scheduled" in the debug stats.
        boolean completeAndNoScheduled = CPRule.isBackupComplete(this.backupStats.getStats(), this.scanStats.isScanning(), false);

        // default icons
        String iconName = "computer_dot_gray";

        // updated based on target status
        if (this.computer.isConnected() && this.computer.isTarget() && !cpcExpired) {
            // For a connected, non-expired target: complete gives the green-complete dot, then
            // WARNING yellow, SEVERE or out of space red, and anything else green.
            CPRule.BackupStatus bs = this.appModel.getTargetStatus(this.computer.getGuid());
            if (completeAndNoScheduled) {
                iconName = "computer_dot_green_complete";
            } else if (bs == CPRule.BackupStatus.WARNING) {
                iconName = "computer_dot_yellow";
            } else if (bs == CPRule.BackupStatus.SEVERE) {
                iconName = "computer_dot_red";
            } else if (this.backupStats.isOutOfSpace()) {
                iconName = "computer_dot_red";
            } else {
                iconName = "computer_dot_green";
            }
        } else if (this.computer.isConnected()) {
            iconName = "computer_dot_green";
        } else {
            iconName = "computer_dot_gray";
        }
        this.icon.setImage(CPImage.getImage(iconName));

        // Child computers get no tooltip; others show either how long they have been connected or
        // the disconnected text.
        if (!this.computer.isChild()) {
            String iconTooltip = null;
            if (this.computer.isConnected()) {
                String duration = CPText.getElapsedTimeString(Time.getNowInMillis() - this.computer.getConnectedTimeInMillis(), true);
                iconTooltip = getString("icon.connected", duration);
            } else {
                iconTooltip = getString("icon.disconnected");
            }
            if (LangUtils.hasValue(iconTooltip)) {
                this.icon.setToolTipText(iconTooltip);
            }
        }
    }

    /**
     * Picks one status text by a fixed priority chain and decides whether the expand button shows;
     * for non-targets and expired trials, the status line and details are hidden instead.
     */
    private void refreshStatusLineText() {
        boolean cpcExpired = this.computer.isCpc() && this.license.isAuthorized()
            && CPRule.getCPCLicenseState(this.license.getLicense()) == CPRule.CPCLicenseState.EXPIRED_FREE_TRIAL;
        String statusLineText = "";

        //when this computer isTarget && not expired CPC -- start
        if (this.computer.isTarget() && !cpcExpired) {
            form.layout(this.statusLine).include(true);

            // no backup stats yet
            if (backupStats.isEmpty()) {
                // With no backup stats yet, the line is blanked and the method returns before the
                // expand button logic runs.
                SWTUtil.setText(statusLine, "");
                return;
            }

            // overridden?
            if (LangUtils.hasValue(this.overridingStatusText)) {
                // A hover override also returns early, leaving the expand button as it is.
                SWTUtil.setText(statusLine, this.overridingStatusText);
                return;
            }

            boolean complete = CPRule.isBackupComplete(this.backupStats.getStats(), this.scanStats.isScanning(), true);
            CPRule.BackupStatus bs = this.appModel.getTargetStatus(this.computer.getGuid());
            String done = CPFormatter.getFileSizeString(this.scanStats.getCompletedSize(this.backupStats));
            long nextBackup = CPRule.getNextBackup(this.backupStats.getStats(), this.license.getLicense());
            // Both differences are 0 when no timestamp exists; a last backup one hour ago gives
            // lastBackupTimeDiff = 3,600,000.
            long nextBackupTimeDiff = (nextBackup > 0) ? nextBackup - Time.getNowInMillis() : 0;
            long lastBackupTimeDiff = (this.backupStats.getLastBackupTimestamp() > 0) ? Time.getNowInMillis()
                - this.backupStats.getLastBackupTimestamp() : 0;
            long nextBackupResumeTimeDiff = this.backupStats.getStats().getRemainingResumeInMillis();
            long systemResumeTimeDiff = this.system.getRemainingSystemResumeInMillis();
            boolean systemBusy = this.system.isSystemBusy();

            //
            // status text
            //
            this.statusLine.setForeground(CPColor.FADED_TEXT); // default
            boolean showLastBackup = false;
            boolean showDetailsButton = true;

            // Order of checks: missing key, error disconnect, nothing scanned, system paused,
            // system busy, no permission, CPC without hosted permission, backup paused, out of
            // space, maintenance, then the connected and disconnected cases.
            if (!SystemModel.getInstance().isPrivateKeyExists()) {
                // error data key doesn't exist
                this.statusLine.setForeground(CPColor.SEVERE_RED);
                statusLineText = this.form.getString("status.missingPrivateKey");

            } else if (!this.computer.isConnected() && CPRule.isErrorDisconnectCode(this.computer.getDisconnectedCode())) {
                // target computer is disconnected, and its a BIG ERROR
                this.statusLine.setForeground(CPColor.SEVERE_RED);
                IComputer.DisconnectedCode dcode = this.computer.getDisconnectedCode();
                // getSimpleName on the nested enum gives just "DisconnectedCode", so the key reads
                // "status.DisconnectedCode." plus the code.
                String why = this.form.getString("status." + IComputer.DisconnectedCode.class.getSimpleName() + "." + dcode.toString());
                statusLineText = this.form.getString("status.notReady", why);

            } else if (backupStats.getNumFilesScanned() == 0) {
                // no files scanned yet
                this.statusLine.setForeground(CPColor.FADED_TEXT);
                statusLineText = this.form.getString("status.noFiles");
                // With no scanned files there is nothing to detail, so the expand button is
                // hidden.
                showDetailsButton = false;

            } else if (systemResumeTimeDiff > 0) {
                this.statusLine.setForeground(CPColor.FADED_TEXT);
                statusLineText = this.form.getString("status.systemPaused", CPText.getElapsedTimeString(systemResumeTimeDiff));

            } else if (systemBusy) {
                this.statusLine.setForeground(CPColor.FADED_TEXT);
                statusLineText = this.form.getString("status.systemBusy");

            } else if (!this.license.isAuthorized("admin.backup.any")) {
                // currently reauthorizing
                this.statusLine.setForeground(CPColor.FADED_TEXT);
                statusLineText = this.form.getString("status.noPermission");

            } else if (this.computer.isCpc() && !this.license.isAuthorized("admin.backup.hosted")) {
                // viewing a cpc but not logged in to it, and it doesn't allow backups
                this.statusLine.setForeground(CPColor.FADED_TEXT);
                CPRule.CPCLicenseState state = CPRule.getCPCLicenseState(this.license.getLicense());
                if (state.equals(CPRule.CPCLicenseState.EXPIRED_SUBSCRIPTION)) {
                    statusLineText = this.form.getString("status.cpcExpired.subscription");
                } else {
                    statusLineText = this.form.getString("status.cpcExpired.freeTrial");
                }

            } else if (nextBackupResumeTimeDiff > 0) {
                // backup paused until the resume time
                this.statusLine.setForeground(CPColor.FADED_TEXT);
                statusLineText = this.form.getString("status.backupPaused", CPText.getElapsedTimeString(nextBackupResumeTimeDiff));

            } else if (this.backupStats.isOutOfSpace()) {
                this.statusLine.setForeground(CPColor.SEVERE_RED);
                String reasonText = OutOfSpaceReason.getReasonText(this.backupStats.getOutOfSpace());
                statusLineText = this.form.getString("status.outofspace", reasonText);

            } else if ((this.computer.isConnected()) && (this.backupStats.isMaintaining())) {
                statusLineText = this.form.getString("status.maintaining");

                ArchiveMaintenanceStats maintStats = this.backupStats.getArchiveMaintenanceStats();
                String maintStatus = ArchiveMaintenanceStatus.getStatusLine(maintStats);

                if (LangUtils.hasValue(maintStatus)) {
                    statusLineText = maintStatus;
                }
            } else if (this.backupStats.isMaintainingCache()) {
                statusLineText = this.form.getString("status.maintaining");

                ArchiveMaintenanceStats maintStats = this.backupStats.getCacheMaintenanceStats();
                String maintStatus = ArchiveMaintenanceStatus.getStatusLine(maintStats);

                if (LangUtils.hasValue(maintStatus)) {
                    statusLineText = maintStatus;
                }
            } else if (this.computer.isConnected()) {
                // Connected sub-chain: restoring, validating, selected for backup, scanning, not
                // ready, complete, outside the run window, waiting for the next backup, otherwise
                // waiting to be scheduled.
                boolean withinSchedule = true;
                RunWindow window = this.config.getConfig().serviceBackup.backupRunWindow.getValue();
                if (!window.isAlwaysRun()) {
                    try {
                        DailyEvent event = new DailyEvent(window.getStartTimeOfDay(), window.getEndTimeOfDay());
                        withinSchedule = event.within();
                    } catch (ParseException e) {
                        log.log(Level.WARNING, e.getMessage(), e);
                    }
                }

                if (this.restoreQueue.isRestoring(false)) {
                    statusLineText = this.form.getString("status.restoring");
                } else if (backupStats.isValidating()) {
                    String validatingKey = "status.validating";
                    statusLineText = this.form.getString(validatingKey);

                    BackupStats.SyncProgressStats syncProgressStats = backupStats.getSyncProgressStats();
                    if (syncProgressStats != null) {
                        // Appends a ".files" or ".blocks" detail with the sync percentage, for
                        // example "status.validating.files".
                        String detailsKey = validatingKey + (syncProgressStats.isFiles() ? ".files" : ".blocks");
                        String details = this.form.getString(detailsKey, syncProgressStats.getPercent());
                        statusLineText += details;
                    }
                } else if (this.backupStats.isSelectedForBackup()) {
                    if (this.backupStats.isPaused()) {
                        statusLineText = this.form.getString("status.wait");
                    } else if (!this.scanStats.isScanning() && CPRule.isRateValid(this.backupStats.getCompletedRateInBytesPerSec())) {
                        long millis = getRemainingMillis();
                        statusLineText = this.form.getString("status.remaining", CPText.getElapsedTimeString(millis));
                    } else {
                        statusLineText = this.form.getString("status.running");
                    }

                } else if (this.scanStats.isScanning()) {
                    //while scanning
                    showLastBackup = true;
                    statusLineText = this.form.getString("status.scanning");
                } else if (!this.backupStats.isBackupReady()) {
                    //still initializing
                    BackupNotReadyCode nrc = this.backupStats.getBackupNotReadyCode();
                    if (nrc == null)
                        nrc = BackupNotReadyCode.NOT_AVAILABLE;
                    String why = this.form.getString("status." + BackupNotReadyCode.class.getSimpleName() + "." + nrc.toString());
                    statusLineText = this.form.getString("status.notReady", why);

                } else if (complete) {
                    // complete
                    statusLineText = this.form.getString("status.complete", done);

                } else if (!withinSchedule) {
                    //outside of scheduled time
                    String timeValue = window.getStartTimeOfDay();
                    try {
                        java.util.Date d = Time.parseDateFromString("HH:mm", window.getStartTimeOfDay());
                        DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
                        timeValue = df.format(d);
                    } catch (ParseException e) {
                        log.log(Level.WARNING, e.getMessage(), e);
                    }
                    statusLineText = this.form.getString("status.scheduled", timeValue);

                } else if (nextBackupTimeDiff > 0 && !allBackupStats.isSelectedForBackup()) {
                    // waiting to start again after last backup is complete
                    statusLineText = this.form.getString("status.nextBackup", CPText.getElapsedTimeString(nextBackupTimeDiff));

                } else {
                    // waiting for the backup to be scheduled
                    showLastBackup = true;
                    statusLineText = this.form.getString("status.waitingForBackup");
                }
            } else if (bs == CPRule.BackupStatus.WARNING) {
                this.statusLine.setForeground(CPColor.FADED_TEXT);
                statusLineText = this.form.getString("status.backupStatus", CPText.getElapsedTimeString(lastBackupTimeDiff));

            } else if (bs == CPRule.BackupStatus.SEVERE) {
                this.statusLine.setForeground(CPColor.SEVERE_RED);
                statusLineText = this.form.getString("status.backupStatus", CPText.getElapsedTimeString(lastBackupTimeDiff));

            } else if (complete) {
                statusLineText = this.form.getString("status.complete", done);

            } else {
                //waiting on connection
                showLastBackup = true;
                statusLineText = this.form.getString("status.waitingOnConnection");
            }

            //
            // add 'last backup' to status line
            // if the computer has not ever connected, 'last backup' is not displayed
            //
            if (showLastBackup && (lastBackupTimeDiff > 0)) {
                statusLineText = this.form.getString("status.lastBackup", statusLineText,
                        CPText.getElapsedTimeString(lastBackupTimeDiff));
            }

            // determine visibility of expand/contract button
            boolean scanningAndBackup = backupStats.isScanning() && backupStats.isBackingUp();
            // Reads as (details allowed and (not scanning, or scanning while backing up) and not
            // validating) or debug stats; for example, scanning without backing up hides the
            // button unless FINER logging is on.
            boolean showExpandButton = showDetailsButton && (!backupStats.isScanning() || scanningAndBackup)
                && !backupStats.isValidating() || isShowDetailStats();
            // Acts only when the visibility changes, so the stored expand state is not re-applied
            // on every refresh.
            if (showExpandButton != expandButton.isVisible()) {
                expandButton.setVisible(showExpandButton);

                if (showExpandButton) {
                    // when showing it, default back to the previous preferences
                    boolean expanded = this.rememberExpand
                        && DesktopProperties.getInstance().isExpandedDestination(this.computer.getGuid());
                    showDetail(expanded);
                } else {
                    // hide details when hiding the button, keeping the stored preference
                    boolean expanded = this.rememberExpand
                        && DesktopProperties.getInstance().isExpandedDestination(this.computer.getGuid());
                    showDetail(false);
                    if (this.rememberExpand) {
                        DesktopProperties.getInstance().setExpandedDestinations(this.computer.getGuid(), expanded);
                    }
                }
            }
            SWTUtil.setText(this.statusLine, statusLineText);
            //when this computer isTarget && not expired CPC -- end

            //
            // when this computer isn't target, don't show the statusLineText or expand button
            //
        } else {
            // For non-targets and expired trials the text is cleared, the button hidden and the
            // details collapsed; showDetail(false) here also stores false when rememberExpand is
            // set.
            SWTUtil.setText(this.statusLine, statusLineText);
            this.expandButton.setVisible(false);
            showDetail(false);
            this.form.layout(this.statusLine).include(false);
        }
    }

    private void refreshDetail() {
        if (!this.detailForm.getComposite().isVisible()) {
            return;
        }

        boolean showLineOneAndTwo = !this.scanStats.isScanning() && !this.backupStats.isEmpty();
        this.detailForm.layout(this.detailTodoName).include(showLineOneAndTwo);
        this.detailForm.layout(this.detailTodoValue).include(showLineOneAndTwo);
        if (showLineOneAndTwo) {
            long todoFiles = this.scanStats.getRemainingFilesToBackup(this.backupStats, true);
            // The plural form of "file" is lowercased to fit inside the value sentence.
            String todoFilesString = CPText.getPlural("file", todoFiles).toLowerCase();
            long todoSize = this.backupStats.getNumRemainingSourceBytesAdjustedWithTodo() + this.backupStats.getNumScheduledBytes();
            String todoSizeString = CPFormatter.getFileSizeString(todoSize);

            String line1LabelName = this.backupStats.isSelectedForBackup() ? "remaining" : "todo";
            String line1Label = this.detailForm.getString(line1LabelName);
            String line1Value = this.detailForm.getString("backupSize", todoFilesString, todoSizeString);

            SWTUtil.setText(this.detailTodoName, line1Label);
            SWTUtil.setText(this.detailTodoValue, line1Value);
        }

        this.detailForm.layout(this.detailCompletedName).include(showLineOneAndTwo);
        this.detailForm.layout(this.detailCompletedValue).include(showLineOneAndTwo);
        if (showLineOneAndTwo) {
            long completedFiles = this.scanStats.getCompletedFiles(this.backupStats);
            String completedFilesString = CPText.getPlural("file", completedFiles).toLowerCase();
            long completedSize = this.scanStats.getCompletedSize(this.backupStats);
            String completedSizeString = CPFormatter.getFileSizeString(completedSize);

            String line2Label = this.detailForm.getString("completed");
            String line2Value = "";

            // The rate, formatted in bits, is added only while selected for backup with a valid
            // completed rate.
            if (this.backupStats.isSelectedForBackup()
                && CPRule.isRateValid(this.backupStats.getCompletedRateInBytesPerSec())) {
                String rate = CPFormatter.getFileSizeStringAsBits(this.backupStats.getCompletedRateInBytesPerSec());
                line2Value = this.detailForm.getString("backupSize.active", completedFilesString, completedSizeString, rate);
            } else {
                line2Value = this.detailForm.getString("backupSize", completedFilesString, completedSizeString);
            }
            SWTUtil.setText(this.detailCompletedName, line2Label);
            SWTUtil.setText(this.detailCompletedValue, line2Value);
        }

        // Row three needs stats, a target, selection for backup and no validation in progress; row
        // four is shown exactly when row three is not, given stats and a target.
        boolean showLineThree = !this.backupStats.isEmpty() && this.computer.isTarget() && this.backupStats.isSelectedForBackup()
            && !this.backupStats.isValidating();
        this.detailForm.layout(this.detailSendingLabel).include(showLineThree);
        this.detailForm.layout(this.detailSendingFile).include(showLineThree);
        this.detailForm.layout(this.detailSendingFileComplete).include(showLineThree);
        if (showLineThree) {
            // A file still being sent takes priority over one still being analyzed, and each uses
            // its own completion ratio.
            boolean sending = this.backupStats.getSendingFileTodo() != null && !this.backupStats.getSendingFileTodo().isDoneSending();
            boolean analyzing = this.backupStats.getAnalyzingFileTodo() != null
                && !this.backupStats.getAnalyzingFileTodo().isDoneAnalyzing();

            double completionRatio = 0;

            String label = null;
            FileTodo todo = null;
            if (sending) {
                label = this.detailForm.getString("sending");
                todo = this.backupStats.getSendingFileTodo();
                if (todo != null) {
                    completionRatio = todo.getCompletionRatio();
                }
            } else if (analyzing) {
                label = this.detailForm.getString("analyzing");
                todo = this.backupStats.getAnalyzingFileTodo();
                if (todo != null) {
                    completionRatio = todo.getAnalysisCompletionRatio();
                }
            }

            if ((todo != null) && LangUtils.hasValue(label)) {
                String file = getTodoFilename(todo);
                String completeText = "";
                // The percentage shows only strictly between 0 and 1, so a ratio of 0 or 1 gives
                // empty text.
                if ((completionRatio < 1d) && (completionRatio > 0d)) {
                    String percent = CPFormatter.getPercent(completionRatio);
                    completeText = "(" + percent + ")";
                }

                SWTUtil.setText(this.detailSendingLabel, label);
                this.detailSendingFile.setText(file);
                SWTUtil.setText(this.detailSendingFileComplete, completeText);
            }
        }

        boolean showLineFour = !this.backupStats.isEmpty() && this.computer.isTarget() && !showLineThree;
        this.detailForm.layout(this.detailLastBackupName).include(showLineFour);
        this.detailForm.layout(this.detailLastBackupValue).include(showLineFour);
        if (showLineFour) {
            // Without a last-backup timestamp the value reads "pending"; otherwise it shows how
            // long ago, using the elapsed time.
            boolean exists = this.backupStats.getLastBackupTimestamp() > 0;
            String backupStatusText = this.form.getString("status.lastBackup.pending");
            if (exists) {
                long lastBackupTimeDiff = Time.getNowInMillis() - this.backupStats.getLastBackupTimestamp();
                String duration = CPText.getElapsedTimeString(lastBackupTimeDiff);
                backupStatusText = this.form.getString("ago", duration);
            }

            String lbl = this.detailForm.getString("lastBackupLabel");
            SWTUtil.setText(this.detailLastBackupName, lbl);
            SWTUtil.setText(this.detailLastBackupValue, backupStatusText);
        }

        refreshDetailStats();
    }

    /**
     * Builds two parallel multi-line strings, names and values, placed side by side; each appended
     * name line is matched by one value line, and section headers add two newlines on each side.
     */
    private void refreshDetailStats() {
        SWTUtil.setVisible(this.detailStatName, isShowDetailStats());
        SWTUtil.setVisible(this.detailStatValue, isShowDetailStats());

        if (isShowDetailStats()) {
            StringBuilder names = new StringBuilder();
            StringBuilder values = new StringBuilder();

            names.append("\n").append("BACKUP\n");
            values.append("\n\n");

            boolean backupReady = this.backupStats.isBackupReady();
            names.append("backupReady\n");
            values.append(backupReady).append("\n");

            if (!backupReady) {
                names.append("backupNotReadyCode\n");
                values.append(this.backupStats.getBackupNotReadyCode()).append("\n");
            }

            names.append("synchronizing\n");
            values.append(this.backupStats.isValidating()).append("\n");

            names.append("selectedForBackup\n");
            values.append(this.backupStats.isSelectedForBackup()).append("\n");

            names.append("backingUp\n");
            values.append(this.backupStats.isBackingUp()).append("\n");

            names.append("paused\n");
            values.append(this.backupStats.isPaused()).append("\n");

            if (this.backupStats.getStats().getRemainingResumeInMillis() > 0) {
                names.append("remainingResumeInMillis\n");
                values.append(CPText.getElapsedTimeString(this.backupStats.getStats().getRemainingResumeInMillis())).append("\n");
            }

            names.append("isBackupComplete (ignores scheduled)\n");
            boolean complete = CPRule.isBackupComplete(this.backupStats.getStats(), this.scanStats.isScanning(), false);
            values.append(complete).append("\n");

            names.append("isBackupComplete (none scheduled)\n");
            boolean completeAndNoScheduled = CPRule.isBackupComplete(this.backupStats.getStats(), this.scanStats.isScanning(), true);
            values.append(completeAndNoScheduled).append("\n");

            names.append("outOfSpace\n");
            // Shows the out-of-space value itself when out of space, otherwise false.
            values.append(this.backupStats.isOutOfSpace() ? this.backupStats.getOutOfSpace() : Boolean.FALSE).append("\n");

            names.append("numRemainingFilesToBackup\n");
            values.append(this.backupStats.getNumRemainingFilesToBackup()).append("\n");

            names.append("numRemainingSourceBytes\n");
            values.append(CPFormatter.getFileSizeString(this.backupStats.getNumRemainingSourceBytes())).append("\n");

            names.append("estimatedTimeRemainingToSend\n");
            // Uses the same estimate as the "remaining" status text, so it reads 0 while the rate
            // is invalid.
            values.append(CPText.getElapsedTimeString(getRemainingMillis())).append("\n");

            names.append("numScheduledFiles\n");
            values.append(this.backupStats.getNumScheduledFiles()).append("\n");

            names.append("numScheduledBytes\n");
            values.append(this.backupStats.getNumScheduledBytes()).append("\n");

            names.append("nextScheduledTime\n");
            values.append(getDate(this.backupStats.getNextScheduledTime())).append("\n");

            names.append("nextBackupTimestamp\n");
            values.append(getDate(this.backupStats.getNextBackupTimestamp())).append("\n");

            names.append("nextBackup\n");
            values.append(getDate(CPRule.getNextBackup(this.backupStats.getStats(), this.license.getLicense()))).append("\n");

            names.append("lastBackupTimestamp\n");
            values.append(getDate(this.backupStats.getLastBackupTimestamp())).append("\n");

            names.append("sendRateInBytesPerSec\n");
            values.append(CPFormatter.getFileSizeString(this.backupStats.getSendRateInBytesPerSec())).append("\n");

            names.append("completedRateInBytesPerSec\n");
            values.append(CPFormatter.getFileSizeString(this.backupStats.getCompletedRateInBytesPerSec())).append("\n");

            names.append("readDuration\n");
            values.append(this.backupStats.getReadDuration()).append("\n");

            names.append("deltaDuration\n");
            values.append(this.backupStats.getDeltaDuration()).append("\n");

            names.append("compressDuration\n");
            values.append(this.backupStats.getCompressDuration()).append("\n");

            names.append("encryptDuration\n");
            values.append(this.backupStats.getEncryptDuration()).append("\n");

            names.append("\n").append("SCAN\n");
            values.append("\n\n");

            names.append("scanning\n");
            values.append(this.scanStats.isScanning()).append("\n");

            names.append("totalFiles\n");
            values.append(this.scanStats.getTotalFiles()).append("\n");

            names.append("totalSize\n");
            values.append(CPFormatter.getFileSizeString(this.scanStats.getScanStats().getTotalSize())).append("\n");

            names.append("lastCompletedScanDate\n");
            values.append(getDate(this.scanStats.getLastCompletedScanDate())).append("\n");

            names.append("\n");
            values.append("\n");

            names.append("ratio\n");
            values.append(CPFormatter.getFileSizeString(this.scanStats.getTotalSize()))
                .append(" - ")
                .append(CPFormatter.getFileSizeString(this.scanStats.getCompletedSize(this.backupStats)))
                .append(" / ")
                .append(CPFormatter.getFileSizeString(this.scanStats.getTotalSize()))
                .append("=\n    ")
                .append(this.scanStats.getCompletedRatio(this.backupStats))
                .append("\n");

            if (log.isLoggable(Level.FINEST)) {
                names.append("analyzingTodo\n");
                values.append(this.backupStats.getAnalyzingFileTodo()).append("\n");

                names.append("sendingTodo\n");
                values.append(this.backupStats.getSendingFileTodo()).append("\n");
            }

            SWTUtil.setText(this.detailStatName, names.toString());
            SWTUtil.setText(this.detailStatValue, values.toString());
        }
    }

    /**
     * Any positive timestamp is shown with Date.toString; 0 or a negative value gives "NA".
     */
    private String getDate(long ts) {
        return ts > 0 ? "" + new Date(ts) : "NA";
    }

    /**
     * True when FINER logging is on for BackupStats and stats exist, or on for ScanStats and scan
     * stats exist; it governs both the stats rows and the expand button.
     */
    private boolean isShowDetailStats() {
        Logger backupStatsLogger = Logger.getLogger(BackupStats.class.getName());
        Logger scanStatsLogger = Logger.getLogger(ScanStats.class.getName());
        return (backupStatsLogger.isLoggable(Level.FINER) && !this.backupStats.isEmpty())
            || (scanStatsLogger.isLoggable(Level.FINER) && this.scanStats.getScanStats() != null);
    }

    /** calculate estimated time */
    private long getRemainingMillis() {
        // Returns 0 when there are no stats or the rate is invalid; otherwise seconds are
        // converted and truncated, so 90.5 s gives 90,500 ms.
        if ((!this.backupStats.isEmpty()) && CPRule.isRateValid(this.backupStats.getCompletedRateInBytesPerSec())) {
            double seconds = this.backupStats.getEstimatedTimeRemainingToSend(true);
            long millis = (long) (seconds * 1000);
            return millis;
        }
        return 0;
    }

    /**
     * Handles the save destination response: enables the use button on failure and restores the cursor.
     *
     * @param message the save destination response
     */
    public void receiveMessage(SaveDestinationResponseMessage message) {
        // The reply can arrive after the row is gone, and touching disposed SWT widgets throws, so
        // it returns early.
        if (isDisposed()) {
            return;
        }
        // The start button is enabled again only on failure; after a success the next modelUpdate
        // hides it once the computer is a target.
        use.setEnabled(!message.isSuccess());
        if (waitCursor != null) {
            waitCursor.dispose();
            waitCursor = null;
            getShell().setCursor(null);
        }
    }

    /**
     * Standalone demo: opens a 400x300 app window whose button adds a 300x10 progress bar at 75%
     * complete.
     */
    public static void main(String[] args) {
        final AppComposite app = AppComposite.createApp();
        Image image = CPImage.getImage("window_bg");
        app.setBackgroundImage(image);

        Button b = new Button(app, SWT.PUSH);
        b.setText("Create Progress");
        b.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ProgressBar bar = new ProgressBar(app);
                bar.setCompleteRatio(0.75);
                new GridLayoutDataBuilder(bar).size(300, 10);
                app.layout();
            }
        });

        app.setSize(400, 300);
        app.run();
    }
}
