/*
 * Runs the restore task: the user picks a source computer whose data to restore and a destination
 * computer that holds its backup, then browses and restores files from that backup. refreshModel
 * rebuilds the source list and selects one entry. That calls handleRestorableComputerSelected,
 * which fills the destination combo and selects an entry through handleRestoreFromSelected, which
 * then calls reload. reload first makes sure customKeys holds a private key for the source, either
 * by sending an asynchronous key request or by showing a password or custom-key prompt. Only when
 * a key is present does reload show the file tree and send a tree reload event. Whether the chosen
 * destination is usable is worked out from connection state, license permissions and backup stats,
 * and cached in selectedUnavailableReason. Model observers repeat these steps, and a submit turns
 * the key and options into a RestoreJob that is sent as an event.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.PublicKey;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.events.LoadTreeChildrenEvent;
import com.ixlatra.desktop.events.RestorePanelEvent;
import com.ixlatra.desktop.events.TaskEvent;
import com.ixlatra.desktop.events.TreeModifiedEvent;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPGridLayoutDataBuilder;
import com.ixlatra.desktop.messageitems.MessagePortlet;
import com.ixlatra.desktop.model.AlertsListModel;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupStatsCollection;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.RestoreFileTreeModel;
import com.ixlatra.desktop.model.RestoreFileTreeNode;
import com.ixlatra.desktop.model.RestoreJobModel;
import com.ixlatra.desktop.model.RestoreJobQueueModel;
import com.ixlatra.desktop.model.ScanStatsModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.task.TaskPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPUtil;
import com.ixlatra.desktop.utils.FileTreeSorter;
import com.ixlatra.service.CPText;
import com.ixlatra.service.backup.SecurityKeyInfo;
import com.ixlatra.service.ui.message.RestorePrivateKeyRequest;
import com.ixlatra.service.ui.message.RestorePrivateKeyResponse;
import com.renrilin.auth.ExpireLicense;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupNotReadyRules;
import com.renrilin.backup.restore.BackupQueryErrorCode;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.event.IEvent;
import com.renrilin.io.path.FileId;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.HorizontalRule;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Observes the social network, restore queue, license, scan stats, alerts and tree models from the
 * constructor onward. It also observes each computer and stats model while it appears in a combo.
 * The handleModelUpdate overloads take each of these model types.
 */
public class RestorePanel extends TaskPanel implements FormEvent.Listener,
    RestoreOptionsSelector.Event.Listener, RestoreCustomKeyPrompt.Event.Listener,
    RestoreDataPasswordPrompt.Event.Listener {

  final private static Logger log = Logger.getLogger(RestorePanel.class.getName());

  /**
   * Passed to Services.sendRequest as the receiver, so the RestorePrivateKeyResponse reaches
   * receiveMessage through it; it is built with this panel's display.
   */
  final protected UIMessageReceiverProxy responseProxy;

  /**
   * AVAILABLE is the only value that lets reload send a tree reload event and lets submit be
   * enabled. NOT_INITIALIZED, CRYPTO_EXCEPTION and IO_EXCEPTION come from backup query errors, and
   * NOT_INITIALIZED also comes from a not-ready code. Each value maps to text keys through
   * getUnavailableReasonKey.
   */
  public static enum UnavailableReason {
    AVAILABLE,
    OFFLINE,
    NO_PERMISSION,
    EXPIRED,
    VALIDATING,
    BUSY,
    UNKNOWN,
    NOT_INITIALIZED,
    CRYPTO_EXCEPTION,
    IO_EXCEPTION,
  }

  /**
   * Computed by getViewMode: NO_DESTINATIONS when the user has no restorable computers, DISPOSED
   * once the widget is gone.
   */
  public static enum ViewMode {
    DISPOSED,
    NO_DESTINATIONS,
    RESTORE;
  }

  public static interface Event {

    /**
     * onShow copies these GUIDs into targetId and sourceId. The no-argument form stores -1 for
     * both, which getBackupId and getSource treat as no selection because they require values
     * above 0.
     */
    public static class ShowPanelEvent extends TaskEvent {
      private static final long serialVersionUID = -7332584537405231441L;

      private final long targetGuid;
      private final long sourceGuid;

      public ShowPanelEvent() {
        super(null);
        targetGuid = -1;
        sourceGuid = -1;
      }

      public ShowPanelEvent(Object source, long tguid, long sguid) {
        super(source);
        targetGuid = tguid;
        sourceGuid = sguid;
      }

      public long getTargetGuid() {
        return targetGuid;
      }

      public long getSourceGuid() {
        return sourceGuid;
      }
    }

  }

  /**
   * onShow reads the target and source GUIDs only when the event it receives is a ShowPanelEvent.
   */
  @Override
  public Class getEventClass() {
    return Event.ShowPanelEvent.class;
  }

  private final AppModel appModel;
  private final UserModel user;
  private final RestoreJobQueueModel restoreQueue;
  private final LicenseModel licenseModel;
  private final SocialNetworkModel socialNetworkModel;
  private final BackupStatsCollection allBackupStats;
  private final ScanStatsModel scanStats;
  private final AlertsListModel alertsModel;
  /**
   * Keyed by source GUID. An entry comes from RestorePrivateKeyResponse, and its private key may
   * be filled in later by a prompt. A missing entry makes reload request keys, and the map is
   * cleared whenever the panel is hidden.
   */
  private Map<Long, SecurityKeyInfo> customKeys = new HashMap<>();
  /**
   * Destination computer holding the backup; a value of 0 or less means none is chosen.
   */
  private long targetId;
  /**
   * Computer whose backed-up data is restored; a value of 0 or less means none is chosen, and
   * refreshModel then falls back to this computer.
   */
  private long sourceId;
  /**
   * Last reason applied by setUnavailableReason; the UI is reset only when the newly computed
   * reason differs from this one.
   */
  private UnavailableReason selectedUnavailableReason = UnavailableReason.AVAILABLE;
  /**
   * When non-null it takes precedence over the computer-based checks in
   * getUnavailableReasonForSelectedTarget. reload sets it back to null before each real reload.
   */
  private BackupQueryErrorCode backupQueryErrorCode;
  private boolean includeDeleted = false;

  /**
   * Source, target and version timestamp of the last tree reload; reload skips the work when all
   * of them still match. Zeroing lastReloadTargetId, as setUnavailableReason does, forces the next
   * reload to run.
   */
  private long lastReloadTargetId;
  private long lastReloadSourceId;
  private long lastReloadTime;

  /**
   * True when the last file count showed any directory, file or bytes; submit is enabled only when
   * this is true and the target is available.
   */
  private boolean selected = false;

  private final CPGridFormBuilder form;

  // Configure Restore
  private CPGridFormBuilder configureForm;
  private Label restorableComputersLabel;
  private Combo restorableComputersCombo;
  private HorizontalRule restorableComputersSeparator;
  /**
   * Sorted by natural order; position i matches item i of restorableComputersCombo, which the
   * modify listener relies on.
   */
  private final List<ComputerModel> restorableComputers = new ArrayList();
  private Label fromComputerLabel;
  private Combo fromComputerCombo;
  private Label fromComputer;
  private HorizontalRule fromComputerSeparator;
  /**
   * Maps a combo item index to its destination. Indices after the separator are shifted by one, so
   * the separator item has no entry and maps to null.
   */
  private final Map<Integer, ComputerModel> fromComputers = new LinkedHashMap();
  /**
   * Maps each destination's stats model back to its combo index, so a stats update can rewrite
   * just that item.
   */
  private final Map<BackupStatsModel, Integer> fromComputersBackupStats = new HashMap();
  private AppComposite configureComposite;
  private final RestoringPortlet restoringPortlet;

  // File Tree
  private GridFormBuilder fileCountComposite;
  private ImageButton searchButton;
  private Text searchInput;
  private CPGridFormBuilder treeForm;
  private RestoreFileTreeViewer tree;
  private Label fileCountLabel;
  private RestoreFileTreeContentProvider treeContentProvider;
  private final RestoreFileTreeModel treeModel;
  private boolean treeModified;
  private final MessagePortlet notConnectedPortlet;

  // Restore Options
  private Button includeDeletedButton;
  private RestoreOptionsSelector options;

  // Security Prompts
  private GridFormBuilder securityPromptForm;
  /**
   * Created the first time reload needs them and disposed once a private key is present; null
   * means not on screen.
   */
  private RestoreCustomKeyPrompt customKeyPrompt = null;
  private RestoreDataPasswordPrompt dataPasswordPrompt = null;

  // Submit
  private SubmitForm submitForm;

  /**
   * Columns of configureComposite: a label in one column and a combo or fixed label spanning the
   * other two.
   */
  private static final int NUM_COLS = 3;

  public RestorePanel(Composite parent) {
    this(parent, AppModel.getInstance().getUser());
  }

  /**
   * Widgets are built before setDefaults because it touches searchInput, tree,
   * includeDeletedButton and submitForm, which only exist once createTree has run.
   */
  public RestorePanel(Composite parent, UserModel user) {
    super(parent, "button_task_restore", false);

    responseProxy = new UIMessageReceiverProxy(this, parent.getDisplay());

    this.appModel = AppModel.getInstance();
    this.user = user;

    socialNetworkModel = appModel.getSocial();
    socialNetworkModel.addObserver(this);

    restoreQueue = appModel.getRestoreJobQueueModel();
    restoreQueue.addObserver(this);

    licenseModel = appModel.getLicenseModel();
    licenseModel.addObserver(this);

    allBackupStats = appModel.getBackupStats();
    scanStats = appModel.getScanStats();
    scanStats.addObserver(this);

    alertsModel = appModel.getAlertsListModel();
    alertsModel.addObserver(this);

    form = new CPGridFormBuilder(this);
    form.layout().margin(15, 8, 15, 15);

    // Model
    treeModel = new RestoreFileTreeModel();
    treeModel.addObserver(this);

    // Empty / Not Available
    super.setBackground(CPColor.BACKGROUND);
    this.setBackgroundMode(SWT.INHERIT_DEFAULT);
    // Shown while refreshModel finds no restorable computers; refreshModel hides it in RESTORE
    // view.
    notConnectedPortlet = new MessagePortlet(this, getString("notAvailable.title"), getString("notAvailable.message"));
    notConnectedPortlet.create();
    notConnectedPortlet.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    SWTUtil.setVisible(notConnectedPortlet, true);

    Font font = CPFont.DEFAULT;
    configureComposite = this.createChildComposite(NUM_COLS);
    configureForm = new CPGridFormBuilder(configureComposite);
    configureForm.layout().margin(0, 0);
    form.layout(configureComposite).fill(true, true);

    // Restore To Row
    createSelectRestoreComputerRow(font);

    // Restore From Row
    createSelectRestoreFromRow(font);

    // Security Prompts Row
    securityPromptForm = configureForm.createForm(1);
    securityPromptForm.layout().compact();
    // Holds the key prompts; reload includes either this form or the tree form in the layout,
    // never both.
    configureForm.layout(securityPromptForm).span(NUM_COLS).fill(true, false);

    // Tree Row
    createTree(font);

    // Restoring
    restoringPortlet = new RestoringPortlet(this, user, restoreQueue, allBackupStats);
    new CPGridLayoutDataBuilder(restoringPortlet).fill(true, false);
    SWTUtil.setVisible(restoringPortlet, false);

    // Resets all state and runs refreshModel and reload with no preselected computers.
    setDefaults(0, 0);
  }

  /**
   * The GUIDs are set before refreshModel, because refreshModel preselects sourceId and
   * handleRestorableComputerSelected keeps targetId selected if that computer is still offered.
   * Any other event clears both to 0, so refreshModel picks this computer or the first restorable
   * one.
   */
  @Override
  public void onShow(IEvent event) {
    handleModelUpdate(alertsModel);
    if (event instanceof Event.ShowPanelEvent) {
      Event.ShowPanelEvent showEvent = (Event.ShowPanelEvent) event;
      sourceId = showEvent.getSourceGuid();
      targetId = showEvent.getTargetGuid();
    } else {
      sourceId = 0L;
      targetId = 0L;
    }
    refreshModel();
    super.onShow(event);
  }

  /**
   * Hiding drops every key, including private keys the user entered, so the next reload requests
   * keys and prompts again.
   */
  @Override
  public void setVisible(boolean show) {
    super.setVisible(show);
    if (!show) {
      customKeys.clear();
    }
  }

  public long getTargetId() {
    return targetId;
  }

  public long getSourceId() {
    return sourceId;
  }

  /**
   * Returns null when no source is chosen; otherwise looks the GUID up in the shared computer
   * list, which may also return null.
   */
  public ComputerModel getSource() {
    if (this.getSourceId() <= 0) {
      return null;
    }
    ComputerModel c = SocialNetworkModel.getInstance().getComputers().getComputer(this.getSourceId());

    return c;
  }

  /**
   * Null unless both GUIDs are positive. reload uses that null to skip the key step, and
   * getPrivateKey callers pass a non-null id.
   */
  public BackupId getBackupId() {
    if (this.getSourceId() > 0 && this.getTargetId() > 0) {
      return new BackupId(sourceId, targetId);
    }
    return null;
  }

  public boolean isIncludeDeleted() {
    return includeDeleted;
  }

  /**
   * The combo item index is used directly as an index into restorableComputers. The listener
   * reacts only when the chosen computer differs from sourceId, so reselecting the current source
   * does not rebuild the destinations.
   */
  private void createSelectRestoreComputerRow(Font labelFont) {
    this.restorableComputersLabel = CPUtil.createLabel(this.configureComposite, null, labelFont);
    this.restorableComputersLabel.setText(getString("computerToRestore"));
    this.restorableComputersCombo = new Combo(this.configureComposite, SWT.READ_ONLY);
    GridLayoutDataBuilder.create(this.restorableComputersCombo).span(2, 1);
    this.restorableComputersCombo.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent event) {
        int selectedIndex = RestorePanel.this.restorableComputersCombo.getSelectionIndex();
        if (selectedIndex >= 0) {
          ComputerModel selectedValue = RestorePanel.this.restorableComputers.get(selectedIndex);
          if (selectedValue != null && RestorePanel.this.sourceId != selectedValue.getGuid()) {
            handleRestorableComputerSelected(selectedValue);
          }
        }
      }
    });
  }

  /**
   * Destination models that are also in restorableComputers keep their observer, since
   * cleanupRestorable detaches those. Every stats observer is removed, then both maps and the
   * combo items are cleared so indices restart at 0.
   */
  private void cleanupRestoreFrom() {
    // Cleanup any existing computer models
    for (ComputerModel cm : fromComputers.values()) {
      if (!isRestorableComputer(cm) && cm != null) {
        cm.removeObserver(this);
      }
    }
    // Cleanup any existing backup status models
    for (BackupStatsModel model : fromComputersBackupStats.keySet()) {
      if (model != null) {
        model.removeObserver(this);
      }
    }
    fromComputers.clear();
    fromComputersBackupStats.clear();
    this.fromComputerCombo.removeAll();
  }

  /**
   * Rebuilds the destination combo for the new source. The current targetId is remembered first so
   * the same destination stays selected if the new source also backs up there.
   */
  protected void handleRestorableComputerSelected(ComputerModel selectedValue) {
    sourceId = selectedValue.getGuid();
    if (log.isLoggable(Level.FINER)) {
      log.log(Level.FINER, "From {0,number,####} to {1,number,####}", new Object[] { sourceId, targetId });
    }
    long selectedTarget = getTargetId();

    List<ComputerModel> restoreFrom = new ArrayList();
    // Must run before the combo is refilled; otherwise stale items and map indices would mix with
    // the new ones.
    cleanupRestoreFrom();

    // Add each restore location (targets)
    Collection<Long> restoreLocations = socialNetworkModel.getComputers().getRestoreLocations(getSourceId());
    // Only destinations that the computer list still knows are shown, and each one is observed so
    // connection changes can rename its item.
    for (Long targetGuid : restoreLocations) {
      ComputerModel cm = socialNetworkModel.getComputers().getComputer(targetGuid);
      if (cm != null) {
        restoreFrom.add(cm);
        cm.addObserver(this);
      }
    }

    // Sort the computers based on a custom comparator
    Collections.sort(restoreFrom, new RestoreComputerComparator());

    // The list is sorted so available destinations come first. Availability is checked only until
    // the first unavailable entry, and a separator goes before it when it is not first. Example:
    // [A ok, B ok, C offline, D] gives items A, B, separator, C at index 3 and D at index 4. If
    // the first entry is unavailable, no separator is added and checking stops.
    boolean seperatorAdded = false;
    boolean available = true;
    int selectedIndex = -1;
    for (int i = 0; i < restoreFrom.size(); i++) {
      ComputerModel c = restoreFrom.get(i);
      // Add a separator if an unavailable destination is found
      if (!seperatorAdded && available) {
        available = getUnavailableReason(c) == UnavailableReason.AVAILABLE;
        if (!available && i > 0) {
          fromComputerCombo.add(getString("separator"));
          seperatorAdded = true;
        }
      }
      // Add the name with backup info/completeness
      String name = buildBackupDestinationName(c);
      BackupStatsModel backupStats = allBackupStats.getTargetBackupStats(c.getGuid());
      fromComputerCombo.add(name);
      // The fixed label keeps the last name written; it is only visible when the combo has exactly
      // one item, and then that is the right name.
      fromComputer.setText(name);
      // Indices after the separator skip one slot, so fromComputers and fromComputersBackupStats
      // match the combo items.
      int index = seperatorAdded ? i + 1 : i; /* skipping separator */
      fromComputers.put(index, c);
      backupStats.addObserver(this);
      fromComputersBackupStats.put(backupStats, index);
      if (selectedTarget == c.getGuid()) {
        selectedIndex = index;
      }
    }

    // The count includes the separator. A separator needs at least two destinations, so a count of
    // 1 always means exactly one destination.
    int count = fromComputerCombo.getItemCount();

    SWTUtil.setVisible(this.fromComputerLabel, count > 0);
    SWTUtil.setVisible(this.fromComputer, count == 1);
    SWTUtil.setVisible(this.fromComputerCombo, count > 1);
    SWTUtil.setVisible(this.fromComputerSeparator, count > 0);

    // Falls back to item 0, which is never the separator. targetId is zeroed so
    // handleRestoreFromSelected sees a change and reloads even when the same destination is picked
    // again.
    if (count > 0) {
      selectedIndex = Math.max(selectedIndex, 0);
      targetId = 0;
      if (log.isLoggable(Level.FINER)) {
        log.log(Level.FINER, "From {0,number,####} to {1,number,####}", new Object[] { sourceId, targetId });
      }
      fromComputerCombo.select(selectedIndex);
      handleRestoreFromSelected(selectedIndex);
    }
    layout(true, true);
  }

  /**
   * Matches by compareTo returning 0 rather than by identity, so an equal model object in the
   * source list also counts.
   */
  private boolean isRestorableComputer(ComputerModel computer) {
    for (ComputerModel cm : this.restorableComputers) {
      if (cm.compareTo(computer) == 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * When the source is this computer, the text takes the form "name  percent  (reason, age)": the
   * percent appears only when not scanning and a backup has completed, and the reason only when
   * the destination is not available. For other sources only an unavailable reason is added in
   * parentheses. A name for this computer also gets the thisComputer suffix.
   */
  private String buildBackupDestinationName(ComputerModel cm) {

    long myGuid = socialNetworkModel.getMyComputer().getGuid();
    UnavailableReason unavailableReason = getUnavailableReason(cm);

    String name = cm.getDisplayName();
    if (cm.isSelf()) {
      name += getString("thisComputer");
    }

    if (getSourceId() == myGuid) {
      BackupStatsModel backupStats = allBackupStats.getTargetBackupStats(cm.getGuid());
      StringBuilder stats = new StringBuilder();
      String ratioString = null;
      // Add backup completeness
      if (!scanStats.isScanning() && !backupStats.isEmpty() && backupStats.getLastBackupTimestamp() > 0) {
        double ratio = scanStats.getCompletedRatio(backupStats);
        ratioString = CPFormatter.getPercent(ratio);
      }
      // Add unavailable reason
      if (unavailableReason != UnavailableReason.AVAILABLE) {
        if (stats.length() > 0) {
          stats.append(", ");
        }
        String reason = getUnavailableReasonName(unavailableReason);
        stats.append(reason);
      }
      // Add last backup time
      if (!backupStats.isEmpty() && backupStats.getLastBackupTimestamp() > 0) {
        if (stats.length() > 0) {
          stats.append(", ");
        }
        String ago = CPText.getElapsedTimeString(Time.getNowInMillis() - backupStats.getLastBackupTimestamp());
        stats.append(getString("ago", ago));
      }
      // Verify we have a value in the ration, otherwise just build the name wih info
      if (LangUtils.hasValue(ratioString)) {
        name = MessageFormat.format("{0}  {1}  ({2})", name, ratioString, stats.toString());
      } else if (stats.length() > 0) {
        name = MessageFormat.format("{0}  ({1})", name, stats.toString());
      } else {
        name = MessageFormat.format("{0}", name);
      }

    } else {
      if (unavailableReason != UnavailableReason.AVAILABLE) {
        String reason = getUnavailableReasonName(unavailableReason);
        name += MessageFormat.format("  ({0})", reason);
      }
    }

    return name;
  }

  /**
   * The fixed label and the combo share the same grid cells, and handleRestoreFromSelected's
   * caller shows exactly one of them depending on the item count. An index of -1 from the combo is
   * ignored by the handler.
   */
  private void createSelectRestoreFromRow(Font labelFont) {
    fromComputerLabel = CPUtil.createLabel(configureComposite, null, labelFont);
    fromComputerLabel.setText(getString("restoreFromComputer"));
    // Create fixed label
    fromComputer = CPUtil.createLabel(configureComposite, null, labelFont);
    GridLayoutDataBuilder.create(fromComputer).span(2, 1);
    SWTUtil.setVisible(fromComputer, true);
    fromComputerCombo = new Combo(configureComposite, SWT.READ_ONLY);
    GridLayoutDataBuilder.create(fromComputerCombo).span(2, 1);
    fromComputerCombo.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent event) {
        int selectedIndex = RestorePanel.this.fromComputerCombo.getSelectionIndex();
        handleRestoreFromSelected(selectedIndex);
      }
    });
    SWTUtil.setVisible(fromComputerCombo, false);
  }

  /**
   * Choosing the separator gives a null lookup and does nothing. Reload runs only when the
   * destination actually changes.
   */
  private void handleRestoreFromSelected(int selectedIndex) {
    if (selectedIndex >= 0) {
      ComputerModel selectedValue = this.fromComputers.get(selectedIndex);
      if (selectedValue != null && targetId != selectedValue.getGuid()) {
        targetId = selectedValue.getGuid();
        if (log.isLoggable(Level.FINER)) {
          log.log(Level.FINER, "From {0,number,####} to {1,number,####}", new Object[] { sourceId, targetId });
        }
        reload();
      }
    }
  }

  /**
   * Null means keys for this source have not been received yet.
   */
  private SecurityKeyInfo getSecurityKey(long sourceGuid) {
    return customKeys.get(sourceGuid);
  }

  /**
   * Stores key info for every source in the response. submitForm.reset must come before reload,
   * because reload returns at once while the loading state set by the request is still on.
   */
  public void receiveMessage(RestorePrivateKeyResponse msg) {
    List<SecurityKeyInfo> securityKeyInfoList = msg.getSecurityKeyInfoList();
    for (SecurityKeyInfo info : securityKeyInfoList) {
      customKeys.put(info.getSourceGuid(), info);
    }

    submitForm.reset();
    reload();
  }

  /**
   * Either asks for keys, shows a key prompt, or shows the tree and reloads it, in that order of
   * priority.
   */
  protected void reload() {
    if (this.isDisposed()) {
      return;
    }

    // A pending key request or restore submit has set the loading state; reloading then would send
    // a second request or disturb the submit.
    if (submitForm.isLoading()) {
      return;
    }

    if (getBackupId() != null) {

      SecurityKeyInfo key = getSecurityKey(sourceId);

      if (key == null) {
        // One request asks for the keys of every restorable source, so switching sources later
        // finds their info already in customKeys.
        RestorePrivateKeyRequest request = new RestorePrivateKeyRequest();
        for (ComputerModel c : restorableComputers) {
          request.addSource(c.getGuid());
        }
        Services.getInstance().sendRequest(request, responseProxy);
        submitForm.setLoading();
        return;

      } else if (key.getPrivateKey() == null) {
        configureForm.layout(securityPromptForm.getComposite()).include(true);
        configureForm.layout(treeForm.getComposite()).include(false);

        if (key.getPublicKey() != null) {

          // An existing prompt is reused and retargeted; building a second one would stack two
          // prompts in the form.
          if (dataPasswordPrompt != null) {
            dataPasswordPrompt.setPublicKey(key.getSourceGuid(), key.getPublicKey());

          } else {
            dataPasswordPrompt = new RestoreDataPasswordPrompt(securityPromptForm.getComposite());
            dataPasswordPrompt.setPublicKey(key.getSourceGuid(), key.getPublicKey());
            dataPasswordPrompt.create();
            dataPasswordPrompt.addListener(this);
            securityPromptForm.layout(dataPasswordPrompt).fill(true, false).indent(0, 15);
          }
          dataPasswordPrompt.setFocus();

        } else {
          if (customKeyPrompt != null) {
            customKeyPrompt.setSecurityKeyInfo(key);

          } else {
            customKeyPrompt = new RestoreCustomKeyPrompt(securityPromptForm.getComposite());
            customKeyPrompt.setSecurityKeyInfo(key);
            customKeyPrompt.create();
            customKeyPrompt.addListener(this);
            securityPromptForm.layout(customKeyPrompt).fill(true, false).indent(0, 15);
          }
        }
        layout(true, true);
        return;
      }
    }

    // Reaching here means a private key is present or no source/target pair is chosen, so any
    // prompt is removed and the tree is shown again.
    if (customKeyPrompt != null && !customKeyPrompt.isDisposed()) {
      customKeyPrompt.dispose();
      customKeyPrompt = null;
    }
    if (dataPasswordPrompt != null && !dataPasswordPrompt.isDisposed()) {
      dataPasswordPrompt.dispose();
      dataPasswordPrompt = null;
    }

    configureForm.layout(securityPromptForm.getComposite()).include(false);
    configureForm.layout(treeForm.getComposite()).include(true);

    // Skips reloading when source, target, version timestamp and include-deleted state all match
    // the last reload.
    if (lastReloadSourceId > 0 &&
        lastReloadTargetId > 0 &&
        lastReloadSourceId > 0 &&
        lastReloadSourceId == getSourceId() &&
        lastReloadTargetId == getTargetId() &&
        lastReloadTime == options.getVersionTimestamp() &&
        includeDeleted == includeDeletedButton.getSelection()) {
      return;
    }

    // Start fresh
    backupQueryErrorCode = null;
    setUnavailableReason();

    // These values are recorded before the event is sent, so a reload triggered while loading sees
    // them and skips.
    lastReloadSourceId = getSourceId();
    lastReloadTargetId = getTargetId();
    lastReloadTime = options.getVersionTimestamp();
    setDateTreeFilter(lastReloadTime);
    includeDeleted = includeDeletedButton.getSelection();

    // Resetting the count to zero also disables submit until the new tree reports a selection.
    getTree().collapseAll();
    setFileCountLabel(0, 0, 0);

    // Ask the tree to load / reload if available
    if (selectedUnavailableReason == UnavailableReason.AVAILABLE) {
      sendEvent(new RestorePanelEvent.ReloadTreeEvent(this, options.getVersionTimestamp()));
    } else {
      tree.refresh();
    }

  }

  /**
   * A query error set through setBackupQueryErrorCode wins; otherwise the target computer is
   * checked, and an unknown target gives UNKNOWN.
   */
  private UnavailableReason getUnavailableReasonForSelectedTarget() {
    BackupQueryErrorCode error = backupQueryErrorCode;
    if (error != null) {
      return getUnavailableReasonFromQueryError(error);
    }

    ComputerModel cm = socialNetworkModel.getComputers().getComputer(getTargetId());
    return getUnavailableReason(cm);
  }

  /**
   * Any error code other than these three maps to UNKNOWN.
   */
  private UnavailableReason getUnavailableReasonFromQueryError(BackupQueryErrorCode errorCode) {
    if (errorCode == BackupQueryErrorCode.NOT_INITIALIZED) {
      return UnavailableReason.NOT_INITIALIZED;
    } else if (errorCode == BackupQueryErrorCode.CRYPTO_EXCEPTION) {
      return UnavailableReason.CRYPTO_EXCEPTION;
    } else if (errorCode == BackupQueryErrorCode.IO_EXCEPTION) {
      return UnavailableReason.IO_EXCEPTION;
    }
    return UnavailableReason.UNKNOWN;
  }

  /**
   * The first failing check decides the result, in this order: missing computer, offline, no
   * restore permission, hosted permission, stats missing or validating, not-ready code. Restore
   * permission is granted by either admin.backup.restore or admin.backup.any. A not-ready code
   * still counts as available when BackupNotReadyRules allows restore for this computer's
   * restore-server flag.
   */
  private UnavailableReason getUnavailableReason(ComputerModel computer) {
    if (computer == null) {
      return UnavailableReason.UNKNOWN;
    }
    if (!computer.isConnected()) {
      return UnavailableReason.OFFLINE;
    }

    if (!this.licenseModel.isAuthorized("admin.backup.restore") && !this.licenseModel.isAuthorized("admin.backup.any")) {
      return UnavailableReason.NO_PERMISSION;
    }
    if (computer.isCpc() && !this.licenseModel.isAuthorized("admin.backup.hosted")) {
      return UnavailableReason.EXPIRED;
    }

    BackupStatsModel backupStats = allBackupStats.getTargetBackupStats(computer.getGuid());
    if (backupStats == null) {
      return UnavailableReason.UNKNOWN;
    } else if (backupStats.isValidating()) {
      return UnavailableReason.VALIDATING;
    }

    BackupNotReadyCode notReadyCode = backupStats.getBackupNotReadyCode();
    if (notReadyCode != null) {
      boolean ok = BackupNotReadyRules.isOkForRestore(notReadyCode, computer.isRestoreServer());
      if (!ok) {
        if (notReadyCode == BackupNotReadyCode.MANIFEST_NOT_INITIALIZED) {
          return UnavailableReason.NOT_INITIALIZED;
        }
        if (notReadyCode == BackupNotReadyCode.DISABLED || notReadyCode == BackupNotReadyCode.BUSY) {
          return UnavailableReason.BUSY;
        }
        return UnavailableReason.UNKNOWN;
      }
    }

    return UnavailableReason.AVAILABLE;
  }

  /**
   * Looks up text for the key plus ".name", the short form appended to destination names.
   */
  public static String getUnavailableReasonName(UnavailableReason reason) {
    String name = getUnavailableReasonKey(reason) + ".name";
    return CPText.getString(name);
  }

  /**
   * Looks up text for the key plus ".warning", the long form submitForm shows.
   */
  public static String getUnavailableReasonWarning(UnavailableReason reason) {
    String name = getUnavailableReasonKey(reason) + ".warning";
    return CPText.getString(name);
  }

  /**
   * An enum constant without a body has its enum's class name, so OFFLINE gives
   * "RestorePanel.UnavailableReason.OFFLINE".
   */
  private static String getUnavailableReasonKey(UnavailableReason reason) {
    return RestorePanel.class.getSimpleName() + "." + reason.getClass().getSimpleName() + "." + reason.toString();
  }

  /**
   * The button and the Enter key both send a FileSearchEvent with the trimmed text and the current
   * version timestamp. Text that trims to empty is ignored, and input is limited to 128
   * characters.
   */
  private void createFindFilesRow(AppComposite parent, Font labelFont) {
    AppComposite row = parent.createChildComposite(2);
    GridLayoutDataBuilder.create(row).span(NUM_COLS, 1).fill(true, false);

    Label searchLabel = new Label(row, SWT.WRAP);
    searchLabel.setText(getString("selectFiles"));
    searchLabel.setFont(labelFont);

    AppComposite searchComposite = row.createChildComposite(2);
    CPGridFormBuilder searchForm = new CPGridFormBuilder(searchComposite);
    searchForm.layout().compact();
    GridLayoutDataBuilder.create(searchForm).fill(true, false);
    searchInput = searchForm.createTextInput();
    new TextFilter(searchInput).setMaxChars(128);
    GridLayoutDataBuilder.create(searchInput).fill(true, false);
    searchInput.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent e) {
        searchButton.setEnabled(LangUtils.hasValue(searchInput.getText()));
        searchButton.redraw();
      }
    });

    searchButton = searchForm.createImageButton("button_search");
    searchButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        RestorePanel self = RestorePanel.this;
        String search = searchInput.getText().trim();
        if (search.length() > 0) {
          sendEvent(new RestorePanelEvent.FileSearchEvent(self, search, self.getVersionTimestamp()));
        }
      }
    });
    searchInput.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        RestorePanel self = RestorePanel.this;
        String search = self.searchInput.getText().trim();
        if (e.character == SWT.CR && search.length() > 0) {
          sendEvent(new RestorePanelEvent.FileSearchEvent(self, search, self.getVersionTimestamp()));
        }
      }
    });
  }

  /**
   * Children are created in vertical order: search row, tree, include-deleted checkbox, file
   * count, options, submit row. The tree observes treeModel directly, and its load-children and
   * modified events come back to the handleEvent overloads here.
   */
  private void createTree(Font labelFont) {
    treeForm = new CPGridFormBuilder(configureComposite.createChildComposite());
    treeForm.layout().compact();
    configureForm.layout(treeForm).span(NUM_COLS).fill(true, true);

    createFindFilesRow(treeForm.getComposite(), labelFont);

    tree = new RestoreFileTreeViewer(treeForm.getComposite());
    tree.getTree().setFont(labelFont);
    tree.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
    tree.getTree().setHeaderVisible(true);
    treeContentProvider = new RestoreFileTreeContentProvider();
    tree.setContentProvider(treeContentProvider);
    tree.setLabelProvider(new RestoreFileTreeLabelProvider(this));
    tree.setSorter(new FileTreeSorter(FileTreeSorter.COLUMN_FILE_NAME, FileTreeSorter.DIRECTION_ASCEND));
    tree.setInput(treeModel);
    treeModel.addObserver(tree);
    tree.addListener(listener, LoadTreeChildrenEvent.class);
    tree.addListener(listener, TreeModifiedEvent.class);

    includeDeletedButton = treeForm.createCheckbox();
    includeDeletedButton.setText(getString("includeDeleted"));
    includeDeletedButton.setSelection(includeDeleted);
    // reload compares the checkbox state with includeDeleted, so toggling it forces a fresh tree
    // load.
    includeDeletedButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        reload();
      }
    });

    fileCountComposite = treeForm.createForm(1);
    fileCountComposite.layout().compact();
    treeForm.layout(fileCountComposite).fill(true, false);
    fileCountLabel = fileCountComposite.createLabel();
    fileCountLabel.setAlignment(SWT.CENTER);
    fileCountComposite.layout(fileCountLabel).fill(true, false);

    // Advanced Options
    options = new RestoreOptionsSelector(treeForm.getComposite());
    treeForm.layout(options).fill(true, false);
    // VersionTimestampChangedEvent reaches handleEvent below, which reloads; reload then sees a
    // new lastReloadTime.
    options.addListener(getListener());

    // Submit
    submitForm = treeForm.createSubmitRow("restoreButton", SubmitForm.CancelMode.NONE);
    submitForm.addListeners(this);
  }

  public RestoringPortlet getRestoringPortlet() {
    return restoringPortlet;
  }

  /**
   * A timestamp of 0 or less means the current time, since Calendar.getInstance starts at now.
   */
  public void setDateTreeFilter(long dateFilter) {
    Calendar cal = Calendar.getInstance();
    if (dateFilter > 0) {
      cal.setTimeInMillis(dateFilter);
    }
    tree.setTimestampFilter(cal.getTimeInMillis());
  }

  public long getVersionTimestamp() {
    return options.getVersionTimestamp();
  }

  public RestoreFileTreeViewer getTree() {
    return tree;
  }

  /**
   * Runs later on the display thread. Disposal is checked both before posting and when the task
   * runs, because the panel can be disposed in between. Disabling also collapses the tree;
   * enabling focuses it.
   */
  public void asyncSetRestoreFileTreeEnabled(final boolean enabled) {
    if (!isDisposed()) {
      this.getDisplay().asyncExec(new Runnable() {
        @Override
        public void run() {
          if (!isDisposed()) {
            tree.getTree().setEnabled(enabled);
            if (!enabled) {
              tree.collapseAll();
            } else {
              tree.getTree().setFocus();
            }
          }
        }
      });
    }
  }

  /**
   * Does nothing if the model has no node for the file id when the task runs.
   */
  public void asyncExpandToNode(final FileId fileId) {
    if (!isDisposed()) {
      this.getDisplay().asyncExec(new Runnable() {
        @Override
        public void run() {
          if (!isDisposed()) {
            RestoreFileTreeNode node = treeModel.getNode(fileId);
            if (node != null) {
              tree.setExpandedState(node, true);
            }
          }
        }
      });
    }
  }

  /**
   * Expands and scrolls to the search result node if the model has one.
   */
  public void asyncExpandToSearch() {
    if (!isDisposed()) {
      this.getDisplay().asyncExec(new Runnable() {
        @Override
        public void run() {
          if (isDisposed())
            return;
          RestoreFileTreeNode node = treeModel.getSearchResult();
          if (node != null) {
            tree.setExpandedState(node, true);
            tree.reveal(node);
          }
        }
      });
    }
  }

  /**
   * Asks for the versions of the expanded node's file as of the selected version timestamp.
   */
  public void handleEvent(LoadTreeChildrenEvent event) {
    RestoreFileTreeNode node = (RestoreFileTreeNode) event.getElement();
    sendEvent(new RestorePanelEvent.LoadFileVersionsEvent(this, node.getFileVersion(), getVersionTimestamp()));
  }

  public void handleEvent(TreeModifiedEvent event) {
    treeModified = event.isChanged();
  }

  public boolean isTreeModified() {
    return treeModified;
  }

  public void handleModelUpdate(SocialNetworkModel model) {
    if (this.isVisible()) {
      refreshModel();
    }
  }

  /**
   * Jobs whose source belongs to another user are dropped from the list before it is checked. The
   * portlet is shown only in RESTORE view with at least one of this user's jobs.
   */
  public void handleModelUpdate(RestoreJobQueueModel model) {

    ViewMode view = getViewMode();

    List<RestoreJobModel> restoreList = restoreQueue.list();
    Iterator iter = restoreList.iterator();
    while (iter.hasNext()) {
      RestoreJobModel job = (RestoreJobModel) iter.next();
      if (job.getSource().getUserId() != user.getUserId()) {
        iter.remove();
      }
    }
    SWTUtil.setVisible(restoringPortlet, view.equals(ViewMode.RESTORE) && !restoreList.isEmpty());

    layout(true, true);
  }

  public void handleModelUpdate(LicenseModel model) {
    if (this.isVisible()) {
      refreshModel();
    }
  }

  public void handleModelUpdate(RestoreFileTreeModel model) {
    if (this.isVisible()) {
      refreshModel();
    }
  }

  /**
   * Stats are per destination, so the model's GUID finds the computer whose combo item is
   * rewritten. The availability check may then trigger a full reload.
   */
  public void handleModelUpdate(BackupStatsModel model) {
    int index = fromComputersBackupStats.get(model);
    ComputerModel cm = socialNetworkModel.getComputers().getComputer(model.getGuid());
    String name = buildBackupDestinationName(cm);
    fromComputerCombo.setItem(index, name);
    fromComputer.setText(name);
    // Update current selected message?
    if (setUnavailableReason()) {
      reload();
    }
    layout(true, true);

  }

  /**
   * Only destinations are matched, by identity; a computer that is only in the source list causes
   * just a relayout.
   */
  public void handleModelUpdate(ComputerModel model) {
    for (int index : fromComputers.keySet()) {
      ComputerModel currentComputer = fromComputers.get(index);
      if (currentComputer != model) {
        continue;
      }
      String name = buildBackupDestinationName(currentComputer);
      fromComputerCombo.setItem(index, name);
      fromComputer.setText(name);
      // Update current selected message?
      if (setUnavailableReason()) {
        reload();
      }
      // since we found a match break out of the loop
      break;
    }
    layout(true, true);
  }

  public void handleModelUpdate(ScanStatsModel ss) {
    if (this.isVisible()) {
      refreshModel();
    }
  }

  /**
   * Detaches the source-list observers that refreshModel attached and empties the list.
   */
  private void cleanupRestorable() {
    for (ComputerModel cc : this.restorableComputers) {
      cc.removeObserver(this);
    }
    this.restorableComputers.clear();
  }

  private ViewMode getViewMode() {
    if (isDisposed()) {
      return ViewMode.DISPOSED;
    }
    boolean empty = this.socialNetworkModel.getComputers().getRestorableComputers(user.getUserId()).isEmpty();
    if (empty) {
      return ViewMode.NO_DESTINATIONS;
    }
    return ViewMode.RESTORE;
  }

  public void handleModelUpdate(AlertsListModel model) {
    if (this.isVisible()) {
      refreshModel();
    }
  }

  /**
   * Rebuilds the source list on every call and reselects a source. That reselection rebuilds the
   * destinations and calls reload, which skips when nothing changed.
   */
  private void refreshModel() {
    ViewMode view = getViewMode();

    if (view.equals(ViewMode.DISPOSED)) {
      return;
    }

    // Search stays disabled while a search is in progress in the model.
    searchButton.setEnabled(!treeModel.isSearching());

    SWTUtil.setVisible(notConnectedPortlet, view.equals(ViewMode.NO_DESTINATIONS));
    SWTUtil.setVisible(configureComposite, view.equals(ViewMode.RESTORE));

    if (!view.equals(ViewMode.RESTORE)) {
      layout(true, true);
      return;
    }

    ComputerListModel computers = this.socialNetworkModel.getComputers();

    cleanupRestorable();
    Collection<Long> restorable = computers.getRestorableComputers(user.getUserId());
    for (long sourceGuid : restorable) {
      ComputerModel cm = computers.getComputer(sourceGuid);
      if (cm != null) {
        this.restorableComputers.add(cm);
        cm.addObserver(this);
      }
    }

    // Sort the computers by their natural order
    Collections.sort(this.restorableComputers);

    boolean includesMyComputer = false;
    this.restorableComputersCombo.removeAll();
    for (int i = 0; i < this.restorableComputers.size(); i++) {
      ComputerModel c = this.restorableComputers.get(i);
      String name = c.getDisplayName();
      if (c.isSelf()) {
        name += getString("thisComputer");
        includesMyComputer = true;
        this.restorableComputersCombo.add(name);
      } else {
        this.restorableComputersCombo.add(name);
      }
    }

    // Without a chosen source, this computer is preselected; if it is not restorable, the first
    // entry is used.
    long selectedSource = getSourceId() > 0 ? getSourceId() : socialNetworkModel.getMyComputer().getGuid();

    if (selectedSource > 0) {
      boolean lSelected = false;
      for (int i = 0; i < this.restorableComputers.size(); i++) {
        ComputerModel cm = this.restorableComputers.get(i);
        if (cm.getGuid() == selectedSource) {
          lSelected = true;
          this.restorableComputersCombo.select(i);
          handleRestorableComputerSelected(cm);
          break;
        }
      }
      if (!lSelected && !this.restorableComputers.isEmpty()) {
        ComputerModel cm = this.restorableComputers.get(0);
        this.restorableComputersCombo.select(0);
        handleRestorableComputerSelected(cm);
      }
    }
    int count = this.restorableComputersCombo.getItemCount();
    // The source row is hidden when this computer is the only choice. Example: one item that is
    // this computer gives false; one item that is another computer, or two items, gives true.
    boolean show = count > 1 || count == 1 && !includesMyComputer;

    SWTUtil.setVisible(this.restorableComputersLabel, show);
    SWTUtil.setVisible(this.restorableComputersCombo, show);
    SWTUtil.setVisible(this.restorableComputersSeparator, show);

    // Update current selected message?
    if (setUnavailableReason()) {
      reload();
    }
    layout(true, true);
  }

  /**
   * Returns true only when the reason changed, and callers then reload (in full: the last reload
   * is forgotten). While loading it does nothing, since the reset below would clear the loading
   * state set during a key request.
   */
  private boolean setUnavailableReason() {
    if (submitForm.isLoading()) {
      return false;
    }
    UnavailableReason reason = getUnavailableReasonForSelectedTarget();
    if (reason != selectedUnavailableReason) {
      selectedUnavailableReason = reason;
      lastReloadTargetId = 0;
      // The tree model is told the reason so it can show the unavailable state instead of files.
      treeModel.setUnavailable(reason);
      submitForm.reset();
      if (reason != UnavailableReason.AVAILABLE) {
        String reasonText = getUnavailableReasonWarning(reason);
        // The warning is keyed "UnavailableReason.warning", so a newer reason replaces the earlier
        // one.
        submitForm.showWarning(UnavailableReason.class.getSimpleName() + ".warning", reasonText);
      }
      return true;
    }
    return false;
  }

  public void setBackupQueryErrorCode(BackupQueryErrorCode backupQueryErrorCode) {
    this.backupQueryErrorCode = backupQueryErrorCode;
  }

  /**
   * Replaces the count text while a size is being worked out and forces a relayout.
   */
  public void setFileCountLabelCalculating() {
    String msg = getString("calculating.size");
    this.fileCountLabel.setVisible(true);
    this.fileCountLabel.setText(msg);
    this.fileCountComposite.getComposite().layout(true, true);
  }

  /**
   * Example: (2, 5, 1024) marks a selection and shows plural text for files, then directories,
   * then the size; (0, 0, 0) hides the label. In both cases submit is enabled only if the target
   * is also available.
   */
  public void setFileCountLabel(int directories, int files, long size) {
    if (this.isDisposed() || this.submitForm.isDisposed())
      return;

    boolean available = (getUnavailableReasonForSelectedTarget() == UnavailableReason.AVAILABLE);

    selected = directories > 0 || files > 0 || size > 0;
    submitForm.setEnabled(available && selected);
    fileCountLabel.setVisible(selected);
    if (selected) {
      String fileText = CPText.getPlural("file", files);
      String dirText = CPText.getPlural("directory", directories);
      String label = MessageFormat.format("{0}, {1}, {2}", fileText, dirText, CPFormatter.getFileSizeString(size));
      fileCountLabel.setText(label);
    }
    fileCountComposite.getComposite().layout(true, true);
  }

  public RestoreFileTreeModel getRestoreFileTreeModel() {
    return treeModel;
  }

  /**
   * Detaches all per-computer and stats observers and empties both lists so they are rebuilt on
   * the next refresh.
   */
  @Override
  public boolean hide() {
    cleanupRestorable();
    cleanupRestoreFrom();
    return true;
  }

  /**
   * Sets panel to default values.
   */
  public void setDefaults(long defaultTargetGuid, long defaultSourceGuid) {
    searchInput.setText("");
    treeModified = false;
    tree.getTree().setEnabled(false);
    setFileCountLabel(0, 0, 0);
    targetId = defaultTargetGuid;
    sourceId = defaultSourceGuid;
    selected = false;
    backupQueryErrorCode = null;
    lastReloadTargetId = 0;
    lastReloadSourceId = 0;
    lastReloadTime = 0;
    includeDeleted = false;
    includeDeletedButton.setSelection(false);
    handleModelUpdate(restoreQueue);
    submitForm.reset();
    refreshModel();

    reload();
  }

  /**
   * Showing errors re-evaluates submit, enabling it only when the target is available and files
   * are selected.
   */
  public void showErrors(Collection<CPErrors.Error> errors) {
    submitForm.showErrors(errors);
    boolean available = (getUnavailableReasonForSelectedTarget() == UnavailableReason.AVAILABLE);
    submitForm.setEnabled(available && selected);
  }

  @Override
  public void handleEvent(FormEvent.SubmitEvent event) {
    BackupId id = getBackupId();
    SecurityKeyInfo keyInfo = getSecurityKey(id.getSourceGuid());
    if (keyInfo == null || keyInfo.getPrivateKey() == null) {
      assert false : "Unable to restore, no PrivateKey for " + id.getSourceGuid();
      submitForm.showErrors(Arrays.asList(new CPErrors.Error[] { new CPErrors.Error(CPErrors.Global.SYSTEM) }));
      return;
    }

    submitForm.setLoading();
    RestoreJob job = new RestoreJob(user.getUserId(), id);
    job.setIncludeDeleted(isIncludeDeleted());
    job.setRestorePath(options.getRestorePath());
    job.setOverwrite(options.isOverwrite());
    job.setLocalRestore(id.getTargetGuid() == appModel.getSocial().getMyComputer().getGuid());
    byte[] privateKeyBytes = keyInfo.getPrivateKey().array();
    job.setPrivateKey(privateKeyBytes);
    sendEvent(new RestorePanelEvent.RestoreEvent(this, job));
  }

  @Override
  public void handleEvent(FormEvent.ModifyEvent event) {
  }

  @Override
  public void handleEvent(FormEvent.CancelEvent event) {
    // Unused.
  }

  /**
   * reload compares the new timestamp with lastReloadTime and loads a new tree only if it differs.
   */
  @Override
  public void handleEvent(RestoreOptionsSelector.Event.VersionTimestampChangedEvent event) {
    reload();
  }

  /**
   * Runs the panel on its own in a test window, with sample computers and a license whose
   * permissions expire 100000 ms after start.
   */
  public static void main(String[] args) {
    final AppComposite app = AppComposite.createApp();

    CPFont.loadFonts(app.getDisplay(), new Properties());
    AppModel appModel = new AppModel(new Properties());

    // set a computer list
    mainBuildComputerListModelForMain(appModel);

    // create a license with extra options
    LicenseModel lm = appModel.getLicenseModel();
    HashSet<String> permissions = new HashSet();
    permissions.add("admin.backup.hosted");
    permissions.add("admin.backup.realtime");
    ExpireLicense xl = new ExpireLicense(permissions, new Long(System.currentTimeMillis() + 100000));
    lm.setLicense(xl, true, null, null, null);

    RestorePanel pp = new RestorePanel(app);
    pp.setLayoutData(new GridData(GridData.FILL_BOTH));
    pp.refreshModel();

    app.run();
  }

  /**
   * Only four of the six sample computers are put in the list. The fourth computer holds backups
   * of the laptop and desktop, and the fifth holds backups of the laptop and server.
   */
  private static void mainBuildComputerListModelForMain(AppModel appModel) {
    ComputerListModel clm = appModel.getSocial().getComputers();
    long NOW = Time.getNowInMillis();

    Computer myDesktop = new Computer(1L);
    myDesktop.setName("Desktop");
    myDesktop.setConnectedTimeInMillis(NOW);

    Computer myLaptop = new Computer(2L);
    myLaptop.setName("Laptop");
    myLaptop.setConnectedTimeInMillis(NOW);

    Computer myServer = new Computer(3L);
    myServer.setName("Server");
    myServer.setConnectedTimeInMillis(NOW);

    Computer joe = new Computer(4L);
    joe.setName("Joe");
    joe.setConnectedTimeInMillis(NOW);

    Computer anne = new Computer(5L);
    anne.setName("Anne");
    anne.setConnectedTimeInMillis(NOW);

    Computer cpc = new Computer(6L);
    cpc.setName("Backup Server");
    cpc.setConnectedTimeInMillis(NOW);

    // Computer models
    clm.setComputers(myLaptop, joe, anne, cpc);

    ComputerModel cm = clm.getComputer(joe.getGuid());
    cm.addUsage(new TargetComputerUsage(myLaptop.getGuid(), joe.getGuid()));
    cm.addUsage(new TargetComputerUsage(myDesktop.getGuid(), joe.getGuid()));

    cm = clm.getComputer(anne.getGuid());
    cm.addUsage(new TargetComputerUsage(myLaptop.getGuid(), anne.getGuid()));
    cm.addUsage(new TargetComputerUsage(myServer.getGuid(), anne.getGuid()));
  }

  /**
   * Sets the private key on the stored info for that source, so reload finds a key and shows the
   * tree; an unknown source is ignored.
   */
  @Override
  public void handleEvent(RestoreCustomKeyPrompt.Event.CustomPrivateKeyEvent event) {
    SecurityKeyInfo key = customKeys.get(event.getSourceGuid());
    if (key != null) {
      key.setPrivateKey(event.getPrivateKey());
      reload();
    }
  }

  @Override
  public void handleEvent(RestoreDataPasswordPrompt.Event.DataPasswordEvent event) {
    boolean reload = false;
    for (SecurityKeyInfo key : customKeys.values()) {
      PublicKey publicKey = key.getPublicKey();
      if (publicKey != null && key.getPrivateKey() == null && publicKey.equals(event.getPublicKey())) {
        reload = true;
        key.setPrivateKey(event.getPrivateKey());
      }
    }
    if (reload) {
      reload();
    }
  }

  /**
   * Null when no info has been received for the source or no private key has been set yet.
   */
  public PrivateKey getPrivateKey(BackupId backupId) {
    SecurityKeyInfo key = getSecurityKey(backupId.getSourceGuid());
    if (key != null) {
      return key.getPrivateKey();
    }
    return null;
  }

  /**
   * True only when no key info is stored at all; entries can exist that still lack a private key.
   */
  public boolean isPrivateKeysEmpty() {
    boolean empty = customKeys.isEmpty();
    return empty;
  }
}
