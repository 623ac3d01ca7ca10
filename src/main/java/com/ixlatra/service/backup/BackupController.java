package com.ixlatra.service.backup;

import com.ixlatra.common.Computer;
import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.PublicKey;
import com.ixlatra.common.SourceManifestCopyJob;
import com.ixlatra.common.User;
import com.ixlatra.common.alert.BackupArchiveCorruptionAlert;
import com.ixlatra.common.alert.HelpIntroAlert;
import com.ixlatra.common.alert.HelpWelcomeAlert;
import com.ixlatra.common.alert.RealtimeWatcherAlert;
import com.ixlatra.common.backup.BackupComputer;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.config.ComputerConfigSet;
import com.ixlatra.common.config.HelpNovice;
import com.ixlatra.common.config.RunWindow;
import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.UserConfig;
import com.ixlatra.common.cpc.message.CPCBackupLastConnectedMessage;
import com.ixlatra.common.cpc.message.CPCRestoreStatusMessage;
import com.ixlatra.common.peer.message.IPeerBackupSetupMessage;
import com.ixlatra.common.peer.message.SourceBackupConnectedMessage2;
import com.ixlatra.common.peer.message.TargetBackupConnectedMessage2;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ComputerUniqueId;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.IModelObserver;
import com.ixlatra.service.model.Model;
import com.ixlatra.service.model.RestoreJobQueue;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.model.SocialNetworkModel;
import com.ixlatra.service.peer.PeerController;
import com.ixlatra.service.ui.message.BackupStartedMessage;
import com.ixlatra.service.ui.message.CopyJobResponseMessage;
import com.ixlatra.service.ui.message.RestoreStartedMessage;
import com.ixlatra.service.ui.message.ScanStartedMessage;
import com.ixlatra.service.ui.message.ScanStatsMessage;
import com.renrilin.activity.IUserActivityDriver;
import com.renrilin.activity.IUserActivityListener;
import com.renrilin.activity.UserActivityWatcher;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.BackupConfig;
import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.BackupManagerContext;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupPathsConfig;
import com.renrilin.backup.BackupSource;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.BackupTarget;
import com.renrilin.backup.IBackupManager;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.event.BackupNotReadyEvent;
import com.renrilin.backup.event.BackupReadyEvent;
import com.renrilin.backup.event.IBackupListener;
import com.renrilin.backup.event.OutOfMemoryEvent;
import com.renrilin.backup.event.backup.BackupCompletedEvent;
import com.renrilin.backup.event.backup.BackupStartedEvent;
import com.renrilin.backup.event.backup.BackupStatsChangedEvent;
import com.renrilin.backup.event.backup.BackupStoppedEvent;
import com.renrilin.backup.event.backup.BackupUsageStatsEvent;
import com.renrilin.backup.event.backup.FileBackupDoneEvent;
import com.renrilin.backup.event.backup.FileBackupRetryEvent;
import com.renrilin.backup.event.backup.PrivateKeyChangedEvent;
import com.renrilin.backup.event.backup.PrivateKeyChecksumFailedEvent;
import com.renrilin.backup.event.backup.UsingForBackupEvent;
import com.renrilin.backup.event.manifest.ArchiveMaintenanceEvent;
import com.renrilin.backup.event.manifest.CacheMaintenanceEvent;
import com.renrilin.backup.event.manifest.CorruptionDetectedEvent;
import com.renrilin.backup.event.manifest.ManifestValidationDoneEvent;
import com.renrilin.backup.event.manifest.ManifestValidationStartedEvent;
import com.renrilin.backup.event.manifest.OutOfSpaceEvent;
import com.renrilin.backup.event.query.AllVersionsEvent;
import com.renrilin.backup.event.query.ChildrenFileVersionsEvent;
import com.renrilin.backup.event.query.FileContentsEvent;
import com.renrilin.backup.event.query.SearchFileVersionsEvent;
import com.renrilin.backup.event.restore.FileRestoreDoneEvent;
import com.renrilin.backup.event.restore.FileRestoreFailedEvent;
import com.renrilin.backup.event.restore.RestoreStartedEvent;
import com.renrilin.backup.event.restore.RestoreStoppedEvent;
import com.renrilin.backup.event.scan.ScanStartedEvent;
import com.renrilin.backup.event.scan.ScanStatsChangedEvent;
import com.renrilin.backup.event.scan.ScanStoppedEvent;
import com.renrilin.backup.exception.BackupException;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.BackupClientProperties;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceManager;
import com.renrilin.backup.message.backup.BackupUsageStatsMessage;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CopyJob;
import com.renrilin.io.FileUtility;
import com.renrilin.io.WriteAccessTest;
import com.renrilin.io.path.Path;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.FileHandlerParams;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.direct.DirectMessageProvider;
import com.renrilin.os.VolumeWatcher;
import com.renrilin.os.win.activity.TrayUserActivityDriver;
import com.renrilin.os.win.activity.UserActivityDriver;
import com.renrilin.os.win.vss.VolumeShadowService;
import com.renrilin.peer.IPeerAgent;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;
import com.renrilin.queue.IJob;
import com.renrilin.queue.JobQueue;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.renrilin.watcher.SystemWatcher;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BackupController extends BackupManager implements IPeerAgent, IBackupListener, IUserActivityListener, IBackupManager, IModelObserver, JobQueue.Listener {
	protected static final Logger log = Logger.getLogger(BackupController.class.getName());

	private static final String LAST_CONNECTED_KEY_PREFIX = "lastConnected.";

	/**
	 * Minimum gap between non-forced last-connected messages for one target: 14,400,000 ms is 4
	 * hours.
	 */
	private static final long LAST_CONNECTED_FREQUENCY = 14400000L;

	private final CPService app;

	private final BackupSchedule schedule = new BackupSchedule(this);

	private final BackupStatusCheck statusCheck;
	private final BackupEntityCheck entityCheck = new BackupEntityCheck(this);
	private final RestoreCheck restoreCheck = new RestoreCheck(this);
	private final SystemSleepCheck systemSleepCheck;

	private UserActivityWatcher uaw;

	private boolean forceIdle;
	private final BackupHistoryMessages history;

	private final BackupConnectWorker connectWorker;
	private final transient ReentrantLock entityStoppedLock = new ReentrantLock();
	private final transient Condition entityStoppedCondition = entityStoppedLock.newCondition();

	private SourceManifestCopyJob currentJob;

	// ------------------------------
	// Constructors
	// ------------------------------

	public BackupController(CPService app, IMessageProvider provider) {
		// buildContext is static because it runs before this class's fields exist.
		super(buildContext(app, provider));
		this.app = app;
		statusCheck = new BackupStatusCheck(this, this.app);
		systemSleepCheck = new SystemSleepCheck(this.app);
		if (SystemProperties.isOs(Os.Windows)) {
			boolean vssAvailable = VolumeShadowService.getInstance().isAvailable();
			if (vssAvailable) {
				VolumeShadowService.getInstance().cleanup();
			}
		}

		// add any listeners...
		getApp().getModel().getSocial().addObserver(this);
		getApp().getModel().getRestoreQueue().addObserver(this);

		connectWorker = new BackupConnectWorker("BackupConnWrk");
		history = new BackupHistoryMessages(this);

		// Setup logging...
		FileHandlerParams backupFilesLog = app.getConfig().serviceBackup.backupFilesLog.getValue();
		String pattern = backupFilesLog.getPattern();
		FileUtility.ensurePath(new File(pattern).getAbsolutePath());
		BackupFilesLogger.init(backupFilesLog);

		FileHandlerParams restoreFilesLog = app.getConfig().serviceBackup.restoreFilesLog.getValue();
		String pattern1 = restoreFilesLog.getPattern();
		FileUtility.ensurePath(new File(pattern1).getAbsolutePath());
		RestoreFilesLogger.init(restoreFilesLog);
	}

	public SystemSleepCheck getSystemSleepCheck() {
		return systemSleepCheck;
	}

	private static BackupManagerContext buildContext(CPService app, IMessageProvider provider) {
		long guid = app.getGuid();
		Computer c = app.getComputer(guid);
		BackupManagerContext ctx = new BackupManagerContext(provider, new BackupComputer(c),
				app.getConfig().serviceBackup.backup, new ArchiveMaintenanceManager(), new VolumeWatcher());
		return ctx;
	}

	@Override
	public void performBackupEntityCheck() {
		entityCheck.performCheck();
	}

	// ------------------------------
	// IPeerAgent interface methods
	// ------------------------------

	public void startUp(Session session) throws AgentStartUpException {
		session.setMessageReceiver(new MessageReceiverProxy(new BackupSetupReceiver()), IPeerBackupSetupMessage.class);
	}

	public void tearDown(Session session) throws AgentTearDownException {
		// TODO: remove receiver?
	}

	// ------------------------------
	// BackupManager methods:
	// ------------------------------

	@Override
	public boolean isHostedDestination() {
		return false;
	}

	@Override
	public ByteArray getPrivateKey(BackupEntity backupEntity) {
		//NOTE: ONLY PROTECT LOCALS!
		if (!(backupEntity instanceof BackupTarget) && !backupEntity.isSameOwner()) {
			return null; // we don't have the right to send our key...
		}
		ByteArray key = getPrivateKey();
		return key;
	}

	/**
	 * Specialized getBackupSourceIdentityProperties that uses the service for context.
	 */
	@Override
	public BackupSourceIdentityProperties getBackupSourceIdentityProperties(long targetGuid) {
		ServiceModel model = getApp().getModel();
		User myUser = getApp().getMyUser();
		String username = myUser.getUsername();
		String email = myUser.getEmail();
		String orgName = myUser.getOrgName();
		int orgId = myUser.getOrgId();
		int parentOrgId = myUser.getParentOrgId();
		String userPassword = model.getPassword();
		long guid = getSelf().getGuid();
		ComputerUniqueId id = getApp().getComputerUniqueId();
		SecurityKeyType securityKeyType = id.getSecurityKeyType();
		PrivateKey privateKey = id.getPrivateKey();
		if (privateKey == null) {
			// Identity properties are never built without a private key, since its checksum is
			// part of them.
			throw new RuntimeException("MISSING PRIVATE KEY getting source identity props for targetGuid=" + targetGuid + ", " + id);
		}
		byte[] dataKey = id.getPublicKeyBytes(); // the data key is our public key
		BackupSourceIdentityProperties sourceProps = new BackupSourceIdentityProperties(username, email, orgName, orgId, parentOrgId, userPassword, guid, targetGuid, securityKeyType, privateKey.getChecksum(), dataKey);
		return sourceProps;
	}

	// ------------------------------
	// BackupController methods:
	// ------------------------------

	public BackupSchedule getSchedule() {
		return schedule;
	}

	/**
	 * Source backup is allowed only if the manager allows it and we have a license.
	 */
	@Override
	public boolean isSourceBackupAllowed() {
		if (!super.isSourceBackupAllowed()) { return false; }
		return getLicense() != null;
	}

	/**
	 * Setup this controller. Registers the possible sources and available targets, then starts
	 * the system checks, the user activity watcher and the backup schedule.
	 */
	public void setUp() {
		log.info("BackupController.setup(): ENTER");
		try {
			// Validation runs first so the scan time is corrected before the schedule starts.
			validateBackupConfig();

			ServiceModel sm = app.getModel();
			PrivateKey privateKey = app.getComputerUniqueId().getPrivateKey();

			ILicense lic = sm.getLicense();
			Collection<IBackupIdentity> availableTargetComputers = getAvailableTargetComputers();
			Collection<IBackupIdentity> possibleSourceComputer = getPossibleSourceComputers();

			super.setUp(lic, possibleSourceComputer, availableTargetComputers, this, privateKey);
			addSystemChecks();
			sm.getCopyQueue().addListeners(listener);
			initActivityWatcher();
			initBackupSchedule();
			systemSleepCheck.performCheck();
			statusCheck.performCheck();

			// add any listeners...
			addConfigListeners();  // TODO: create before? could there be events triggered where these should listen?

			// cleanup alerts...
			AlertModel alerts = sm.getAlerts();
			alerts.remove(RealtimeWatcherAlert.GUID); // only want to send alert so long as watcher isn't available, this is a persistent member
			sm.save();
		} catch (Throwable e) {
			log.log(Level.SEVERE, "Exception setting up BackupController! " + e, e);
		} finally {
			log.info("BackupController.setup(): EXIT");
		}
	}

	@Override
	public synchronized void enableBackup(boolean enable, BackupNotReadyCode notReadyCode) {
		if (enable) {
			validateBackupConfig();
		}
		super.enableBackup(enable, notReadyCode);
	}

	private void validateBackupConfig() {
		RunWindow window = app.getConfig().serviceBackup.backupRunWindow.getValue();
		String scanTime = app.getConfig().serviceBackup.backup.scanTime.getValue();
		// A scan time outside the run window is moved to the window's start. The config is saved
		// synchronously.
		if (!CPRule.isScanTimeWithinBackupSchedule(window, scanTime)) {
			app.getConfig().serviceBackup.backup.scanTime.setValue(window.getStartTimeOfDay());
			getApp().saveConfig(); //NOTE: not async!
		}
	}

	/**
	 * Applies the model's current license to the backup manager.
	 */
	public void licenseChanged() {
		ILicense lic = app.getModel().getLicense();
		super.setLicense(lic);
	}

	/**
	 * Sets up the user activity watcher for this OS, if a driver is available.
	 */
	private void initActivityWatcher() {
		IUserActivityDriver driver = null;
		if (SystemProperties.isOs(Os.Windows)) {
			if (UserActivityDriver.isAvailable()) {
				driver = new UserActivityDriver();
			} else {
				driver = new TrayUserActivityDriver();
			}
			log.config("UAW::Driver=" + driver.getClass().getSimpleName());
		} else if (SystemProperties.isOs(Os.Macintosh)) {
			driver = new com.renrilin.os.mac.activity.UserActivityDriver();
		}
		if (driver != null) {
			long userIdleDelay = app.getConfig().userIdleDelay.getValue().longValue();
			uaw = new UserActivityWatcher(driver);
			uaw.addListener(this);
			uaw.start(userIdleDelay, 1000L, 10000L);
			active(); // start us out as active...
		} else {
			idle(); // just keep it slow...
		}
	}

	private void initBackupSchedule() {
		schedule.start(false);
		long now = Time.getNowInMillis();
		// Time window until next scan
		updateSchedule(false);
		// Load any previous system pause
		long resumeTime = app.getModel().getAppState().getResumeSystemTime();
		// A stored pause is restored only if it is still in the future, for the remaining time.
		// Example: resume at now + 10 minutes pauses 600,000 ms.
		if (resumeTime > now) {
			schedule.pauseSystem(resumeTime - now, false);
		}
		schedule.performCheck();
	}

	/**
	 * Specific cleanup for the backup controller on shutdown.
	 */
	@Override
	public void tearDown() {
		super.tearDown();

		if (uaw != null) {
			uaw.removeListener(this);
			uaw.stop();
		}
		removeConfigListeners();
		app.getModel().getCopyQueue().removeListener(listener);
		removeSystemChecks();
	}

	/**
	 * Every listener added here needs a matching removal in removeConfigListeners.
	 */
	private void addConfigListeners() {
		ServiceConfig config = app.getConfig();
		config.userIdleDelay.addListener(listener, ServiceConfig.Events.UserIdleDelayModifiedEvent.class);
		config.serviceBackup.warningEmailEnabled.addListener(listener, ServiceBackupConfig.Events.BackupAlertSettingModifiedEvent.class);
		config.serviceBackup.minutesUntilWarning.addListener(listener, ServiceBackupConfig.Events.BackupAlertSettingModifiedEvent.class);
		config.serviceBackup.warningTwitterEnabled.addListener(listener, ServiceBackupConfig.Events.BackupAlertSettingModifiedEvent.class);
		config.serviceBackup.warningTwitterAfterMinutes.addListener(listener, ServiceBackupConfig.Events.BackupAlertSettingModifiedEvent.class);
		config.serviceBackup.severeEmailEnabled.addListener(listener, ServiceBackupConfig.Events.BackupAlertSettingModifiedEvent.class);
		config.serviceBackup.minutesUntilSevere.addListener(listener, ServiceBackupConfig.Events.BackupAlertSettingModifiedEvent.class);
		config.serviceBackup.severeTwitterEnabled.addListener(listener, ServiceBackupConfig.Events.BackupAlertSettingModifiedEvent.class);
		config.serviceBackup.severeTwitterAfterMinutes.addListener(listener, ServiceBackupConfig.Events.BackupAlertSettingModifiedEvent.class);
		config.serviceBackup.highBandwidthRate.addListener(listener, ServiceBackupConfig.Events.HighBandwidthRateModifiedEvent.class);
		config.serviceBackup.lowBandwidthRate.addListener(listener, ServiceBackupConfig.Events.LowBandwidthRateModifiedEvent.class);
		config.serviceBackup.backupRunWindow.addListener(listener, ServiceBackupConfig.Events.BackupRunWindowModifiedEvent.class);
		config.serviceBackup.backup.manifestPath.addListener(listener, BackupConfig.Events.ManifestPathModifiedEvent.class);
	}

	private void removeConfigListeners() {
		ServiceConfig config = app.getConfig();
		config.userIdleDelay.removeListener(listener);
		config.serviceBackup.warningEmailEnabled.removeListener(listener);
		config.serviceBackup.minutesUntilWarning.removeListener(listener);
		config.serviceBackup.warningTwitterEnabled.removeListener(listener);
		config.serviceBackup.warningTwitterAfterMinutes.removeListener(listener);
		config.serviceBackup.severeEmailEnabled.removeListener(listener);
		config.serviceBackup.minutesUntilSevere.removeListener(listener);
		config.serviceBackup.severeTwitterEnabled.removeListener(listener);
		config.serviceBackup.severeTwitterAfterMinutes.removeListener(listener);
		config.serviceBackup.highBandwidthRate.removeListener(listener);
		config.serviceBackup.lowBandwidthRate.removeListener(listener);
		config.serviceBackup.backupRunWindow.removeListener(listener);
		config.serviceBackup.backup.manifestPath.removeListener(listener);
	}

	/**
	 * Must match removeSystemChecks one for one.
	 */
	private void addSystemChecks() {
		SystemWatcher.addSystemCheck(schedule);
		SystemWatcher.addSystemCheck(statusCheck);
		SystemWatcher.addSystemCheck(entityCheck);
		SystemWatcher.addSystemCheck(restoreCheck);
		SystemWatcher.addSystemCheck(systemSleepCheck);
	}

	private void removeSystemChecks() {
		SystemWatcher.removeSystemCheck(schedule);
		SystemWatcher.removeSystemCheck(statusCheck);
		SystemWatcher.removeSystemCheck(entityCheck);
		SystemWatcher.removeSystemCheck(restoreCheck);
		SystemWatcher.removeSystemCheck(systemSleepCheck);
	}

	public CPService getApp() {
		return app;
	}

	/**
	 * Returns Collection of BackupComputer instances for possible backup sources.
	 * @return Collection<IBackupIdentity>
	 */
	private Collection<IBackupIdentity> getPossibleSourceComputers() {
		// gather the computers for this user
		List<IBackupIdentity> sources = new ArrayList<IBackupIdentity>();
		SocialNetworkModel sm = app.getModel().getSocial();
		Collection<Computer> computers = sm.getComputers();
		for (Computer c : computers) {
			if (isPossibleBackupSource(c)) {
				BackupComputer bc = createBackupComputer(c);
				sources.add(bc);
			}
		}
		return sources;
	}

	/**
	 * Determines if the {@link Computer} should be considered as a potential
	 * {@link BackupSource}.
	 * @param c Computer
	 * @return boolean
	 */
	private boolean isPossibleBackupSource(Computer c) {
		// Order matters: a CPC is never a source even if it is self, and self is always a possible
		// source. A child that is an available target is a source too. Anyone else is a source
		// only when their user is offered.
		if (c.isCpc()) {
			return false; // never backup a CPC
		}
		if (c.isSelf()) {
			return true; // might have a backup source...
		}
		if (c.isChild() && c.isAvailableTarget()) {
			return true;
		}
		return app.getModel().getSocial().getUser(c.getUserId()).isOffered();  // and we have access to the user...
	}

	/**
	 * Returns Collection of BackupComputer instances which are available backup targets.
	 * @return Collection<IBackupIdentity>
	 */
	private Collection<IBackupIdentity> getAvailableTargetComputers() {
		List<IBackupIdentity> targets = new ArrayList<IBackupIdentity>();
		// gather the computers for this user
		Collection<Computer> computers = app.getModel().getSocial().getComputers();
		for (Computer c : computers) {
			if (isAvailableTarget(c)) {
				BackupComputer bc = createBackupComputer(c);
				targets.add(bc);
			}
		}
		return targets;
	}

	public boolean isAvailableTarget(Computer c) {
		if (c.isSelf()) {
			return true; // ensure self is a possible...
		}
		if (c.isRestoreServer()) {
			return true; // ensure restore servers are available, they won't be marked as target usually...
		}
		return c.isAvailableTarget() || c.isCpc();
	}

	@Override
	public boolean isBeingMoved(BackupSource backupSource) {
		// currentJob is copied once because it is set and cleared from job-queue events on another
		// thread.
		SourceManifestCopyJob job = currentJob;
		if (job != null && job.isRunning() && job.getSourceGuid() == backupSource.getSourceId()
				&& job.getTargetGuid() == backupSource.getTargetId()) {
			log.info("BackupSource is being moved. " + backupSource);
			return true;
		}
		return false;
	}

	@Override
	public void watcherUnavailable() {
		super.watcherUnavailable();
		// generate an alert if the watcher isn't available...
		ServiceModel sm = app.getModel();
		AlertModel alerts = sm.getAlerts();
		String osCode = SystemProperties.getOs().toString();
		log.info("Realtime file watcher is NOT AVAILABLE - osCode=" + osCode);
		alerts.add(new RealtimeWatcherAlert(osCode));
		sm.save();
		alerts.notifyObservers();
	}

	/**
	 * Returns the BackupStatus based on the last backup time of the used destinations.
	 * <p>
	 * 1) If a scan is in progress, the previously configured status is kept.
	 * 2) If a backup is in progress or complete on a used destination, then we are SAFE!
	 * 3) Otherwise compute status from the most recent backup timestamp, minus the time
	 * the system was asleep, against the warning and severe grace periods.
	 * This cycle only considers "used" destinations.
	 * @return a new {@link CPRule.BackupStatus}
	 */
	public CPRule.BackupStatus determineCurrentBackupStatus() {
		final long now = Time.getNowInMillis();

		// Default status is
		CPRule.BackupStatus newStatus = CPRule.BackupStatus.SAFE;
		String reason = "Unknown";
		String timestamps = null;
		try {
			StringBuilder times = new StringBuilder("BackupStatus lastCompletedCheckTimestamps are [ ");
			boolean scanning = getBackupPathsManager().isScanInProgress();
			if (scanning) {
				// 1) check to see if currently scanning, we can't compute info, so we must ask the previous
				reason = "Scanning...";
				newStatus = app.getConfig().serviceBackup.backupStatus.get();
				return newStatus;
			}

			// 2) compute status from the one used target (in the cycle) that has not backed up recently...
			// TODO: Apply CPRule.lastBackupTime so that newer destinations start with warning and then become safe
			String targetIdPair = "";
			long lastBackupTime = Long.MIN_VALUE;
			List<BackupTarget> targets = getBackupTargets();
			for (int i = 0; i < targets.size(); i++) {
				BackupTarget target = targets.get(i);
				// initStats is called on every target, used or not, so status uses stored history
				// rather than the current cycle.
				BackupStats stats = target.getManifestMgr().initStats(); // init, so we get historical stats not cached ones...
				if (target.isUsingForBackup()) {
					// is it running?
					if (target.isBackingUp()) {
						reason = "Active backup.";
						return CPRule.BackupStatus.SAFE;
					}

					// wait you have a completed backup?
					if (CPRule.isBackupComplete(stats, scanning, false)) {
						reason = "Backup complete.";
						return CPRule.BackupStatus.SAFE;
					}

					// find most recent backup time...
					long targetLastBackupTime = target.getManifestMgr().getProperties().getLastBackupTimestamp();
					if (lastBackupTime < targetLastBackupTime) {
						lastBackupTime = targetLastBackupTime;
						targetIdPair = target.getIdPair();
					}
					times.append(target.getIdPair() + "=" + (targetLastBackupTime > 0 ? Time.getTimeString(targetLastBackupTime) : targetLastBackupTime + "") + ", ");
				}
			}
			times.append(" ]");

			// Any last backup time below this fixed cutoff reports SAFE. That includes
			// Long.MIN_VALUE, left when no used target was seen, and -1, reported by targets that
			// never backed up. Only times at or above the cutoff reach the warning/severe
			// computation.
			if (lastBackupTime < 1160788137605L) {
				newStatus = CPRule.BackupStatus.SAFE;
				if (lastBackupTime == -1L) {
					reason = "Backup hasn't yet started on any destinations."; // TODO: We need to generate Alerts for all used destinations that started
				} else {
					reason = "No backup destination selected."; // TODO: We need t confirm that all destinations that have not started have been removed, via Alert List
				}
			}

			else {
				// 3) compute based on the last completed backup...
				int sleep = systemSleepCheck.getSleepMinutes();
				// Sleep minutes are taken off the elapsed time so a machine that was asleep is not
				// blamed for missing backups. Example: last backup 180 minutes ago with 60 minutes
				// asleep gives 120; with warning=1440 that is SAFE.
				int minutes = (int) ((now - lastBackupTime) / 60000L) - sleep;
				int warning = determineCurrentBackupStatusWarningGracePeriod();
				int severe = determineCurrentBackupStatusSevereGracePeriod();

				// Set backup status based on whether we're in warning or severe mode (or in neither).
				if (minutes < warning) {
					newStatus = CPRule.BackupStatus.SAFE;
				} else if (minutes < severe) {
					newStatus = CPRule.BackupStatus.WARNING;
				} else {
					newStatus = CPRule.BackupStatus.SEVERE;
				}
				String elapsedDuration = Time.getElapsedTimeString(minutes * 60000L);
				String warningDuration = Time.getElapsedTimeString(warning * 60000L);
				String severeDuration = Time.getElapsedTimeString(severe * 60000L);
				String sleepDuration = Time.getElapsedTimeString(sleep * 60000L);
				reason = MessageFormat.format("Last backup between {4} was {0} ago  (warning={1}, severe={2}, sleep={3}).", elapsedDuration, warningDuration, severeDuration, sleepDuration, targetIdPair);
				timestamps = times.toString();
			}
		} catch (Throwable e) {
			// On any error the status stays at what was set so far, SAFE by default, and is only
			// logged.
			log.log(Level.WARNING, "Unable to properly determine backup status, " + e.toString(), e);
		} finally {
			log.log(Level.INFO, "BackupStatus is {0}.  {1}", new Object[] { newStatus, reason });
			if (timestamps != null) {
				log.log(Level.INFO, timestamps);
			}
		}
		return newStatus;
	}

	private int determineCurrentBackupStatusWarningGracePeriod() {
		// Determine if we should send email - if no email configured, the getGracePeriod will be Integer.MAX_VALUE.
		final boolean proClient = getApp().getConfig().channelPartner.getValue().booleanValue();
		final ServiceBackupConfig c = getApp().getConfig().serviceBackup;
		boolean email = c.warningEmailEnabled.getValue().booleanValue();
		int emailDelay = email ? c.minutesUntilWarning.getValue().intValue() : Integer.MAX_VALUE;
		// Determine if we should tweet - if no twitter configured, the getGracePeriod will be Integer.MAX_VALUE.
		boolean twitter = c.warningTwitterEnabled.getValue().booleanValue() && proClient;
		int twitterDelay = twitter ? c.warningTwitterAfterMinutes.getValue().intValue() : Integer.MAX_VALUE;
		// Given that we're going to either tweet or send email, what's first?
		int period = (!email && !twitter) ? emailDelay : Math.min(emailDelay, twitterDelay);
		return period;
	}

	private int determineCurrentBackupStatusSevereGracePeriod() {
		// Determine if we should send email - if no email configured, the getGracePeriod will be Integer.MAX_VALUE.
		final boolean proClient = getApp().getConfig().channelPartner.getValue().booleanValue();
		final ServiceBackupConfig c = getApp().getConfig().serviceBackup;
		boolean email = c.severeEmailEnabled.getValue().booleanValue();
		int emailDelay = email ? c.minutesUntilSevere.getValue().intValue() : Integer.MAX_VALUE;
		// Determine if we should tweet - if no twitter configured, the getGracePeriod will be Integer.MAX_VALUE.
		boolean twitter = c.severeTwitterEnabled.getValue().booleanValue() && proClient;
		int twitterDelay = twitter ? c.severeTwitterAfterMinutes.getValue().intValue() : Integer.MAX_VALUE;
		// Given that we're going to either tweet or send email, what's first?
		int period = (!email && !twitter) ? emailDelay : Math.min(emailDelay, twitterDelay);
		return period;
	}

	/**
	 * Returns now if any used target is backing up, and -1 when no used target has a later
	 * timestamp.
	 */
	public long getLastBackupTimestamp() {
		long lastBackupTime = -1L;
		List<BackupTarget> targets = getBackupTargets();
		for (int i = 0; i < targets.size(); i++) {
			BackupTarget target = targets.get(i);
			BackupStats stats = target.getStats(); // NOTE: the current cycle info is OK here.
			if (target.isUsingForBackup()) {
				// is it running?
				if (target.isBackingUp()) {
					return Time.getNowInMillis();
				}

				// find most recent backup time...
				if (lastBackupTime < stats.getLastBackupTimestamp()) {
					lastBackupTime = stats.getLastBackupTimestamp();
				}
			}
		}
		return lastBackupTime;
	}

	/**
	 * @return the current summary of the backup/restore processes
	 */
	@SuppressWarnings("unchecked")
	public BackupStatsSummary getBackupStatsSummary() {
		BackupStatsSummary summary = new BackupStatsSummary();
		if (app.getModel().isAuthorized()) {
			summary.addActivities(64);
		}
		if (schedule.isRunning()) {
			summary.addActivities(4);
		}
		if (getBackupPathsManager().isScanInProgress()) {
			summary.addActivities(16);
		}
		summary.setResumeSystemTime(schedule.getResumeSystemTime());
		summary.setSystemBusy(schedule.isSystemBusy());
		summary.setScanStats(getBackupPathsManager().getScanStats());

		int leastTodo = Integer.MAX_VALUE;
		List<BackupTarget> targets = getBackupTargets();
		for (int i = 0; i < targets.size(); i++) {
			BackupTarget tgt = targets.get(i);
			BackupStats tgtStats = tgt.getStats();
			// determine if a target currently validating...
			if (tgt.isValidating()) {
				summary.addActivities(32);
			}
			// The shown backup stats start with the target at index 0 if it is in use. A used
			// target that is backing up, or one with fewer remaining files (ignoring -1), replaces
			// them. Once activity bit 1 is set, later targets no longer replace the shown stats.
			if (!summary.isActivities(1) && tgt.isUsingForBackup()) {
				// determine if a target is actively running,
				if (tgt.isBackingUp()) {
					summary.addActivities(1);
				}
				// is it the one we show for active backup, defer to guys currently running though, if possible...
				// use the minimum number of files remaining.
				int remaining = tgtStats.getNumRemainingFilesToBackup();
				if (i == 0 || summary.isActivities(1) || (remaining < leastTodo && remaining > -1)) {// TODO: use more than just numRemaining, use numRamainingTasks
					if (tgtStats.getNumRemainingFilesToBackup() > -1) {
						leastTodo = tgtStats.getNumRemainingFilesToBackup();
					}
					summary.setBackupStats(tgtStats, getLicense());
				}
			}
			// what is the most recent backup time....
			if (summary.getLastBackupTime() < tgtStats.getLastBackupTimestamp()) {
				summary.setLastBackupTime(tgtStats.getLastBackupTimestamp());
			}
			// is a remote restore available?
			if (tgt.isRemoteRestoring() && !summary.isActivities(8)) {
				summary.addActivities(8);
				// TODO: Need a means of iterating over enabled restores? We display just one and this isn't too random...
				summary.setRestoringFromComputer(tgt.getTargetId());
			}
		}
		CPRule.BackupStatus sts = app.getConfig().serviceBackup.backupStatus.get();
		summary.setBackupStatus(sts);

		// backup source...
		List<BackupSource> sources = getBackupSources();
		// Only the first backing-up source is reported.
		for (int i = 0; i < sources.size(); i++) {
			BackupSource src = sources.get(i);
			if (src.isBackingUp()) {
				summary.addActivities(2);
				summary.setReceivingComputer(src.getSourceId());
				break;
			}
		}
		return summary;
	}

	/**
	 * This will do our best job to reset the UI if a new is starting...
	 * Use this for the new cpClient service.
	 * @param request
	 */
	public void resendMessages(IMessage request) {
		log.entering("BackupController", "resendBackupMessages");
		//TODO: THis is similar to the ens.backup's StartUp activity...DRY!
		// send details backup targets
		List<BackupTarget> targets = getBackupTargets();
		for (int i = 0; i < targets.size(); i++) {
			BackupTarget tgt = targets.get(i);
			if (tgt.isConnected()) {
				if (tgt.isBackingUp()) {
					getApp().getUI().sendMessage(request, new BackupStartedMessage(tgt.getSourceId(), tgt.getTargetId(), true));
				}
				if (tgt.isRemoteRestoring()) {
					getApp().getUI().sendMessage(request, new RestoreStartedMessage(tgt.getSourceId(), tgt.getTargetId(), true));
				}
			}
		}

		// send details for backup sources...
		List<BackupSource> sources = getBackupSources();
		for (int i = 0; i < sources.size(); i++) {
			BackupSource src = sources.get(i);
			if (src.isConnected() && src.isBackingUp()) {
				getApp().getUI().sendMessage(request, new BackupStartedMessage(src.getSourceId(), src.getTargetId(), false)); // not local...
			}
		}

		// send deets on scanning...
		ScanStats scanStats = getBackupPathsManager().getScanStats();
		if (getBackupPathsManager().isScanInProgress()) {
			getApp().getUI().sendMessage(request, new ScanStartedMessage(scanStats));
		}
		else if (scanStats != null) {
			getApp().getUI().sendMessage(request, new ScanStatsMessage(scanStats));
		} else {
			log.warning("No scan stats!");
		}
	}

	@Override
	public void start() {
		super.start();
		// The connect worker starts only once; stop halts all reconnect attempts.
		if (!connectWorker.isRunning()) {
			connectWorker.start();
		}
		app.getUI().sendBackupStatsSummary();
	}

	@Override
	public void stop() {
		super.stop();
		connectWorker.stop(); // don't try anymore...
		app.getUI().sendBackupStatsSummary();
	}

	public void wakeupConnector() {
		connectWorker.wakeup();
	}

	public void pauseSystem(long durationInMillis) {
		// The resume time is persisted before pausing so initBackupSchedule can restore the pause
		// after a restart.
		app.getModel().getAppState().setResumeSystemTime(Time.getNowInMillis() + durationInMillis);
		app.getModel().save();
		// We should clear our active state, if active

		getSchedule().pauseSystem(durationInMillis, true);
		app.getUI().sendBackupStatsSummary();
	}

	public void resumeSystem() {
		BackupSchedule sch = getSchedule();
		// Nothing is cleared or saved unless the schedule is actually paused.
		if (sch.isSystemPaused()) {
			app.getModel().getAppState().setResumeSystemTime(0);
			app.getModel().save();

			sch.resumeSystem(true);
			app.getUI().sendBackupStatsSummary();
		}
	}

	/**
	 * Requests a backup to the given target.
	 * @param guid is the specific target we want to back up
	 */
	@Override
	public void setRequestedBackupTarget(Long guid) {
		super.setRequestedBackupTarget(guid);
	}

	/**
	 * Reset a new status check. This will immediately check to see if an alert needs to be sent...
	 */
	public void resetBackupStatusCheck() {
		statusCheck.performCheck(); // do it now!
	}

	private void backupActivity(BackupEntity b) {
		// A stored non-SAFE status is rechecked as soon as a target starts backing up, so a
		// warning clears promptly.
		if (b != null && b.isBackupTarget() && b.isBackingUp()) {
			// we are backing up again, so SAFE is correct...
			ServiceBackupConfig config = app.getConfig().serviceBackup;
			CPRule.BackupStatus configStatus = config.backupStatus.get();
			if (!configStatus.equals(CPRule.BackupStatus.SAFE)) {
				statusCheck.performCheck();
			}
		}
		if (b != null) {
			app.getUI().sendBackupStats(null, b); //TODO: should route backup stats to everyone...
		} else {
			app.getUI().sendAllBackupStats();
		}
		app.getUI().sendBackupStatsSummary();
		app.writeAppLog();
	}

	// ------------------------------
	// Backup and restore methods
	// ------------------------------

	public void addRestore(RestoreJob job) {
		// validate, server isn't allowed to add a job for a server unless they have permission...
		Computer target = app.getModel().getSocial().getComputer(job.getTargetId());
		// Restores to a host computer also require the admin.backup.hosted permission.
		if (target == null) {
			throw new RuntimeException("Unable to restore, unknown target=" + job.getTargetId());
		}
		if (target.isHost() && !app.getModel().getLicense().isAuthorized("admin.backup.hosted")) {
			throw new RuntimeException("Unable to restore, permission denied. Must have admin.backup.hosted");
		}
		app.getModel().getRestoreQueue().add(job);
		app.getModel().save();
	}

	public void removeRestore(long id) {
		app.getModel().getRestoreQueue().remove(id);
		app.getModel().save();
	}

	public synchronized void startRestore(long id) {
		RestoreJob job = app.getModel().getRestoreQueue().get(id);
		// The requested id is set only for this notification and reset to 0 right after it.
		// Observers such as queueRestore, reached through modelChanged, see the job as requested
		// only while they run synchronously inside notifyObservers.
		job.setResumeTime(0); // ASAP...
		app.getModel().getRestoreQueue().setRequestedRestoreId(id);
		app.getModel().getRestoreQueue().notifyObservers();
		app.getModel().getRestoreQueue().setRequestedRestoreId(0);
		app.getModel().save();
	}

	public void stopRestore(long id) {
		RestoreJob job = app.getModel().getRestoreQueue().get(id);
		// Pushing the resume time to Long.MAX_VALUE holds the job back until startRestore sets it
		// to 0 again.
		job.setResumeTime(Long.MAX_VALUE); // now and forever, until we tell it not to...
		app.getModel().save();
		app.getModel().getRestoreQueue().notifyObservers();
	}

	// ------------------------------
	// IBackupListener methods
	// ------------------------------

	@Override
	public void handleEvent(FileBackupDoneEvent event) {
		super.handleEvent(event);
		BackupFilesLogger.info(event);
	}

	@Override
	public void handleEvent(FileBackupRetryEvent event) {
		super.handleEvent(event);
		BackupFilesLogger.warning(event);
	}

	@Override
	public void handleEvent(FileRestoreDoneEvent event) {
		super.handleEvent(event);
		// Restore file logging is kept for targets only.
		if (event.getBackupEntity() instanceof BackupTarget) {
			RestoreFilesLogger.info(event);
		}
	}

	@Override
	public void handleEvent(FileRestoreFailedEvent event) {
		super.handleEvent(event);
		if (event.getBackupEntity() instanceof BackupTarget) {
			RestoreFilesLogger.warning(event);
		}
	}

	public void handleEvent(ScanStartedEvent event) {
		app.getUI().sendScanStarted();
		history.scanStarted();
		backupActivity(null);
	}

	public void handleEvent(ScanStoppedEvent event) {
		app.getUI().sendScanStopped();
		history.scanStopped(event.isCompleted(), event.getScanStats());
		backupActivity(null);
	}

	public void handleEvent(ScanStatsChangedEvent event) {
		app.getUI().sendScanStats(null, event.getScanStats()); // broadcast...
	}

	@Override
	public void handleEvent(ArchiveMaintenanceEvent event) {
		super.handleEvent(event);
		BackupEntity entity = event.getBackupEntity();
		app.getUI().sendBackupStats(null, entity);
		// store history
		history.maintainArchive(entity, event.getStats());
	}

	@Override
	public void handleEvent(CacheMaintenanceEvent event) {
		super.handleEvent(event);
		BackupEntity entity = event.getBackupEntity();
		app.getUI().sendBackupStats(null, entity);
	}

	@Override
	public void handleEvent(BackupReadyEvent event) {
		super.handleEvent(event);
		app.getUI().sendBackupStats(null, event.getBackupEntity());
	}

	public void handleEvent(CorruptionDetectedEvent event) {
		BackupEntity entity = event.getBackupEntity();
		history.corruptionDetected(entity, event.getTimestamp(), event.getNumFilesRemoved(), event.getNumBadBlocks());
		// Corruption on a target is only logged to history; the CPC alert is sent for other
		// entities.
		if (!entity.isBackupTarget()) {
			//TODO: change to sendMessageToAuthority
			BackupArchiveCorruptionAlert alert = new BackupArchiveCorruptionAlert(entity.getSourceId(), entity.getTargetId(), event.getTimestamp(), event.getNumFilesRemoved(), event.getNumBadBlocks());
			log.info("CorruptionDetectedEvent SENDING alert to CPC - " + alert);
			app.getPeer().sendCPCAlert(alert);
		}
	}

	@Override
	public void handleEvent(UsingForBackupEvent event) {
		super.handleEvent(event);

		boolean using = event.isUsing();
		// CPC! we are backing up to you...
		if (using) {
			// Forced, so the authority hears at once when a target starts being used.
			sendLastConnectedToAuthority(event.getBackupEntity().getTargetId(), true);
		}

		BackupEntity entity = event.getBackupEntity();
		if (entity.isBackupTarget()) {
			Computer c = app.getModel().getSocial().getComputer(entity.getRemoteId());
			if (c != null && c.isSlaveServer()) {
				app.getPeer().sendSlaveVersionMessage(c.getGuid(), using);
			}
		}

		app.getUI().sendBackupStats(null, entity);
	}

	@Override
	public void handleEvent(BackupStartedEvent event) {
		super.handleEvent(event);
		// The sleep check is reset on every backup start, stop and completion.
		systemSleepCheck.reset();
		app.getUI().sendBackupStarted(event.getBackupEntity());
		history.backupStarted(event.getBackupEntity(), event.getNumFilesTodo(), event.getNumBytesTodo());
		backupActivity(event.getBackupEntity());
	}

	@Override
	public void handleEvent(BackupStoppedEvent event) {
		super.handleEvent(event);
		systemSleepCheck.reset();
		app.getUI().sendBackupStopped(event.getBackupEntity());
		history.backupStopped(event.getBackupEntity(), false, event.getStopReasonCode(), event.getRetries());
		backupActivity(event.getBackupEntity());
		// let waiting threads know including the move manifest job
		try {
			entityStoppedLock.lockInterruptibly();
			entityStoppedCondition.signalAll();
		} catch (InterruptedException e) {
			return;
		}
		finally {
			entityStoppedLock.unlock();
		}
	}

	@Override
	public void handleEvent(BackupCompletedEvent event) {
		super.handleEvent(event);
		systemSleepCheck.reset();
		app.getUI().sendBackupCompleted(event.getBackupEntity());
		backupActivity(event.getBackupEntity());
		//TODO: does the schedule know we are done?
		history.backupStopped(event.getBackupEntity(), true, BackupStopCode.NONE, event.getRetries());
		// let waiting threads know including the move manifest job
		try {
			entityStoppedLock.lockInterruptibly();
			entityStoppedCondition.signalAll();
		} catch (InterruptedException e) {
			return;
		}
		finally {
			entityStoppedLock.unlock();
		}
	}

	@Override
	public void handleEvent(RestoreStartedEvent event) {
		super.handleEvent(event);
		BackupEntity entity = event.getBackupEntity();
		app.getUI().sendRestoreStarted(entity);
		app.getUI().sendBackupStats(null, entity);
		app.getUI().sendBackupStatsSummary();
		history.restoreStarted(entity, event.getRestoreJob());
		if (entity instanceof BackupTarget) {
			sendRestoreStatusToAuthority((BackupTarget) entity, false, event.getRestoreJob());
		}
	}

	private final void sendRestoreStatusToAuthority(BackupTarget target, boolean completed, RestoreJob job) {
		// TODO: change to sendMessageToAuthority
		// notify CPC if I'm restoring for someone else
		BackupTarget authorityTarget = getAuthorityBackupTarget();
		if (authorityTarget != null && authorityTarget.isConnected() && target.getTargetId() != authorityTarget.getTargetId()) {
			try {
				authorityTarget.sendMessage(new CPCRestoreStatusMessage(completed, job));
			} catch (Exception e) {
				if (fine()) {
					log.fine("Exception sending restore status to CPC - completed=" + completed + ", job=" + job);
				}
			}
		}
	}

	private final BackupTarget getAuthorityBackupTarget() {
		BackupTarget authorityTarget = getBackupTarget(getApp().getCPC().getGuid());
		return authorityTarget;
	}

	@Override
	public void handleEvent(RestoreStoppedEvent event) {
		super.handleEvent(event);
		// The job is looked up in the queue rather than taken from the event; null means it was
		// already removed, and nothing is saved.
		RestoreJob job = app.getModel().getRestoreQueue().get(event.getRestoreStats().getRestoreId()); // get from the queue, since in/out
		if (job != null) {
			app.getModel().save();
			app.getModel().getRestoreQueue().notifyObservers();
		}
		BackupEntity entity = event.getBackupEntity();
		app.getUI().sendRestoreStopped(entity, event.getRestoreStats(), event.getRestoreJob());
		app.getUI().sendBackupStats(null, entity);
		app.getUI().sendBackupStatsSummary();
		history.restoreStopped(entity, event.getRestoreStats(), event.getRestoreJob(), event.getRestoreJob().getResumeTime());
		if (entity instanceof BackupTarget && job != null && job.isCompleted()) {
			sendRestoreStatusToAuthority((BackupTarget) entity, true, job);
		}
		// take a "restore stopped" event to queue restore again.
		queueRestore();
		// let waiting threads know
		try {
			entityStoppedLock.lockInterruptibly();
			entityStoppedCondition.signalAll();
		} catch (InterruptedException e) {
			return;
		}
		finally {
			entityStoppedLock.unlock();
		}
	}

	public void handleEvent(ManifestValidationStartedEvent event) {
		BackupEntity backupEntity = event.getBackupEntity();
		app.getUI().sendBackupStats(null, backupEntity); // ui will prompt a refresh on manifest validation
	}

	@Override
	public void handleEvent(ManifestValidationDoneEvent event) {
		super.handleEvent(event);
		BackupEntity backupEntity = event.getBackupEntity();
		app.getUI().sendBackupStats(null, backupEntity);
	}

	@Override
	public void handleEvent(OutOfSpaceEvent event) {
		super.handleEvent(event);
		BackupEntity backupEntity = event.getBackupEntity();
		OutOfSpaceStats oos = event.getOutOfSpaceStats();
		if (oos != null) {
			history.outOfSpace(backupEntity, oos);
		}
		app.getUI().sendBackupStats(null, backupEntity);
	}

	@Override
	public void handleEvent(BackupNotReadyEvent event) {
		super.handleEvent(event);
		BackupEntity backupEntity = event.getBackupEntity();
		if (backupEntity.isUsingForBackup()) {
			// backup not ready...
			//TODO: store with state, source, or target...
			history.backupNotReady(backupEntity, event.getNotReadyCode());
		}
		app.getUI().sendBackupStats(null, backupEntity);
	}

	// ------------------------------
	// QueryListener methods
	// ------------------------------

	public void handleEvent(ChildrenFileVersionsEvent event) {
		app.getUI().sendChildrenFileVersions(event.getBackupQueryData(), event.getFileVersionSet());
	}

	public void handleEvent(AllVersionsEvent event) {
		app.getUI().sendAllVersions(event.getBackupQueryData(), event.getVersionSet());
	}

	public void handleEvent(SearchFileVersionsEvent event) {
		app.getUI().sendSearchFileVersions(event.getBackupQueryData(), event.getFileVersionSet());
	}

	public void handleEvent(FileContentsEvent event) {
		app.getUI().sendFileContents(event.getBackupQueryData(), event.getFileContents());
	}

	// ------------------------------
	// Other IBackupListener methods...
	// ------------------------------

	public void handleEvent(OutOfMemoryEvent event) {
		Object source = event.getSource();
		OutOfMemoryError oom = event.getOutOfMemoryError();
		String message = event.getMessage();
		StringWriter oomStack = new StringWriter();
		PrintWriter p = new PrintWriter(oomStack, true);
		oom.printStackTrace(p);
		String m = "OutOfMemoryError occurred...RESTARTING! message=" + message + ", source="
				+ source + ", oomStack=" + oomStack;
		log.log(Level.SEVERE, m, new DebugException(m, new Object[] { "stack dump=" + ThreadUtils.dumpThreads(true) }));
		// trigger a full diag and restart...
		getApp().runCommand("dump all");
		// An OutOfMemoryError always dumps diagnostics and restarts the service.
		getApp().restart();
	}

	public void handleEvent(BackupStatsChangedEvent event) {
		BackupEntity entity = event.getBackupEntity();
		app.getUI().sendBackupStats(null, entity);
	}

	public void handleEvent(BackupUsageStatsEvent event) {
		BackupEntity entity = event.getBackupEntity();
		// Usage stats go to the authority only for targets flagged for it; send failures are
		// logged at FINE only.
		if (event.isSendToAuthority() && (entity instanceof BackupTarget)) {
			// TODO: change to sendMessageToAuthority
			BackupTarget authorityTarget = getAuthorityBackupTarget();
			if (authorityTarget != null) {
				try {
					authorityTarget.sendMessage(new BackupUsageStatsMessage(event.getBackupUsageStats()));
				} catch (Exception e) {
					if (fine()) {
						log.fine("Exception sending backup usage stats to CPC - usageStats=" + event.getBackupUsageStats());
					}
				}
			}
		}
	}

	public void handleEvent(PrivateKeyChangedEvent event) {
		BackupEntity backupEntity = event.getBackupEntity();
		boolean match = event.isMatch();
		String manifestPath = event.getManifestPath();
		history.privateKeyChanged(backupEntity, match, manifestPath);
	}

	public void handleEvent(PrivateKeyChecksumFailedEvent event) {
		BackupEntity backupEntity = event.getBackupEntity();
		String manifestPath = event.getManifestPath();
		history.privateKeyChecksumFailed(backupEntity, manifestPath);
	}

	/**
	 * Sends a message to CPC saying this target was connected to.
	 * Writes information in the authority session to make sure we don't send too often...
	 * @param targetGuid
	 * @param forceSend
	 */
	public final void sendLastConnectedToAuthority(long targetGuid, boolean forceSend) {
		BackupTarget target = getBackupTarget(targetGuid);
		if (target != null && target.isAuthorized() && target.isUsingForBackup()) {
			// TODO: change to sendMessageToAuthority
			BackupTarget authorityTarget = getAuthorityBackupTarget();
			if (authorityTarget != null && authorityTarget.isConnected()) {
				try {
					Session s = authorityTarget.getSession(); // our session to CPC.
					if (s != null) {
						long now = System.currentTimeMillis();
						boolean okToSend = false;
						// A non-forced call with no time yet stored for this target only records
						// the time and sends nothing. Later non-forced calls send only once more
						// than LAST_CONNECTED_FREQUENCY has passed. Example: stored at 10:00, a
						// call at 13:59 is skipped and a call at 14:01 sends and restamps. The
						// stamps live in the authority session, so a new session starts the cycle
						// over.
						if (forceSend) {
							// we are forcing...
							okToSend = true;
						} else {
							// we decide based on frequency...
							Long prevLastConn = getLastConnectedTime(s, targetGuid);
							if (prevLastConn == null) {
								// never run before, set it...
								setLastConnectedTime(s, targetGuid, now);
							} else if (now - prevLastConn > LAST_CONNECTED_FREQUENCY) {
								// haven't sent in a while...
								okToSend = true;
							}
						}

						if (okToSend) {
							authorityTarget.sendMessage(new CPCBackupLastConnectedMessage(targetGuid));
							setLastConnectedTime(s, targetGuid, now);
						}
					}
				} catch (Exception e) {
					if (fine()) {
						log.fine("Exception sending last connected to CPC - targetGuid=" + targetGuid);
					}
				}
			}
		}
	}

	// ------------------------------
	// IUserActivityListener methods
	// ------------------------------

	public final void active() {
		log.info("UAW:: User is ACTIVE... lowBandwidth=" + getLowBandwidth() + " B/s, activeThrottleRate=" + getConfig().activeThrottleRate.getValue());
		setActive();
	}

	public final void idle() {
		log.info("UAW:: User is IDLE... highBandwidth=" + getHighBandwidth() + " B/s, idleThrottleRate=" + getConfig().idleThrottleRate.getValue());
		setIdle(false);
	}

	@Override
	public void setActive() {
		// Active mode applies only with a watcher running and no forced idle. An
		// activeThrottleRate of 0 marks the system busy.
		if (uaw != null) {
			if (!forceIdle) {
				// always set the low bandwidth rate when active...
				super.setActive();
				int lowRate = getLowBandwidth();
				super.setSendRateLimit(lowRate);
				boolean busy = getConfig().activeThrottleRate.getValue().intValue() == 0;
				schedule.setSystemBusy(busy);
			} else {
				log.info("Force idle mode is on.");
			}
		} else {
			log.finer("UserActivityWatcher is DISABLED.");
		}
	}

	@Override
	public void setIdle(boolean force) {
		// Idle always applies the high rate and clears busy, forced or not.
		super.setIdle(force);
		// always set the high bandwidth rate when idle...
		int highRate = getHighBandwidth();
		super.setSendRateLimit(highRate);
		schedule.setSystemBusy(false);
	}

	public void forceIdle() {
		log.info("UI:: FORCE IDLE... highBandwidth=" + getHighBandwidth() + " B/s, idleThrottleRate=" + getConfig().idleThrottleRate.getValue());
		// Forced idle stays on until autoIdle clears it; setActive ignores user activity until
		// then.
		forceIdle = true;
		setIdle(true);
	}

	public void autoIdle() {
		log.info("UI:: AUTO IDLE... lowBandwidth=" + getLowBandwidth() + " B/s, activeThrottleRate=" + getConfig().activeThrottleRate.getValue());
		forceIdle = false;
		setActive();
	}

	// ------------------------------
	// Bandwidth private methods
	// ------------------------------

	/**
	 * Return the send rate for idle, otherwise zero (no limit).
	 * @return high rate
	 */
	private int getHighBandwidth() {
		// Config is in KB/s and converted to bytes per second; 100.5 gives 102,912. Negative
		// values and site-local entities both become 0, meaning no limit.
		float rateInKiloBytes = app.getConfig().serviceBackup.highBandwidthRate.getValue().floatValue();
		int highRate = (int) (rateInKiloBytes * 1024);

		if (highRate < 0) {
			highRate = 0;
		}

		if (isCurrentBackupEntitySiteLocal()) {
			log.finer("getHighBandwidth(): Target is LOCAL. Using unlimited bandwidth.");
			highRate = 0;
		}
		return highRate;
	}

	/**
	 * Returns the maximum segment send rate for active.
	 * @return low rate
	 */
	private int getLowBandwidth() {
		float rateInKiloBytes = app.getConfig().serviceBackup.lowBandwidthRate.getValue().floatValue();
		int lowRate = (int) (rateInKiloBytes * 1024);
		// A negative configured low rate means automatic: a quarter of the average send rate, with
		// a floor of 16 KB/s. Example: an average of 200,000 B/s gives 50,000; an average of
		// 40,000 gives 10,000, which is raised to 16,384.
		if (lowRate < 0) {
			// a quarter of the average send rate, but at least 16KB per second
			int minRate = 16 * 1024; //TODO: May vary by license type? Seems reasonable for now, would be nice also to adjust this based on latency... e.g. 16 down + 500 ping  = 32KB...
			double avg = super.getAverageSendRate();
			lowRate = (int) (avg * 0.25);
			if (lowRate < minRate) {
				lowRate = minRate;
			}
		}

		if (isCurrentBackupEntitySiteLocal()) {
			log.finer("getLowBandwidth(): Target is LOCAL. Using unlimited bandwidth.");
			lowRate = 0;
		}
		return lowRate;
	}

	@Override
	public final long calculateNextBackupTimestamp(boolean hostedDestination) {
		long now = System.currentTimeMillis();
		long next;
		ILicense lic = getLicense();

		// get the current schedule
		ServiceConfig config = getApp().getConfig();

		// The realtime license takes priority over hosted. Hosted destinations retry after one
		// hour (3,600,000 ms). Always-run waits one day (86,400,000 ms). A run window waits for
		// the next start time of day.
		if (lic.isAuthorized("admin.backup.realtime")) {
			// SOURCE IS REALTIME:
			// use the change file delay from config...
			long changedFileDelay = config.serviceBackup.backup.watcherNoActivityInterval.getValue().longValue();
			next = now + changedFileDelay;
			log.info("getNextBackupTimestamp(): REAL-TIME; RULE: 'next = now + changedFileDelay'; next=" + new Date(next) + ", changedFileDelay=" + changedFileDelay + ", now=" + new Date(now));
			//TODO: need to return advice for scan times...
		} else if (hostedDestination && lic.isAuthorized("admin.backup.hosted")) {
			// SOURCE is NOT realtime, and this is a CPC backup.
			next = now + 3600000L;
			log.info("getNextBackupTimestamp(): FREE W/ CPC SUB; RULE: 'next = now + Time.HOUR'; next=" + new Date(next) + ", now=" + new Date(now));
		} else {
			RunWindow runWindow = config.serviceBackup.backupRunWindow.getValue();
			if (runWindow.isAlwaysRun()) {
				// run always:
				next = now + 86400000L;
				log.info("getNextBackupTimestamp(): FREE; RUN ALWAYS; RULE: 'next = now + Time.DAY'; next=" + new Date(next) + ", now=" + new Date(now));
			} else {
				// run window configured:
				String startTimeOfDay = runWindow.getStartTimeOfDay();
				next = getFutureDate(startTimeOfDay, now);
				log.info("getNextBackupTimestamp(): FREE; SCHEDULE; RULE: 'next = getFutureDate(startTimeOfDay, now)'; next=" + new Date(next) + ", now=" + new Date(now) + ", startTimeOfDay=" + startTimeOfDay);
			}
		}
		return next;
	}

	/**
	 * Call this when the run window changes...re-adjust any next backup times
	 */
	private void adjustNextBackupTimestamp() {
		ILicense lic = getLicense();
		// Only non-realtime licenses with a run window get stored times rewritten; realtime and
		// always-run are left alone.
		if (!lic.isAuthorized("admin.backup.realtime")) {
			boolean hasSourceHosted = lic.isAuthorized("admin.backup.hosted");
			ServiceConfig config = getApp().getConfig();
			RunWindow runWindow = config.serviceBackup.backupRunWindow.getValue();
			if (!runWindow.isAlwaysRun()) {
				String startTimeOfDay = runWindow.getStartTimeOfDay();
				long now = System.currentTimeMillis();
				long next = getFutureDate(startTimeOfDay, now);
				log.info("adjustNextBackupTimestamp(): Adjusting next backup time because of a schedule change. "
						+ "BASIC; SCHEDULE; RULE: 'next = getFutureDate(startTimeOfDay, now)'; "
						+ "next=" + new Date(next) + ", now=" + new Date(now) + ", startTimeOfDay=" + startTimeOfDay + ", runWindow=" + runWindow);
				List<BackupTarget> targets = getBackupTargets();
				for (BackupTarget target : targets) {
					if (target.isUsingForBackup()) {
						// With a hosted license, hosted targets are skipped because they follow
						// the hourly rule in calculateNextBackupTimestamp.
						if (target.isHosted() && hasSourceHosted) {
							log.info("adjustNextBackupTimestamp(): Skipping hosted destination " + target.getIdPair());
							continue;
						}
						try {
							// ...and set it in a manifest...
							BackupClientProperties props = target.getManifestMgr().getClientProperties();
							props.setNextBackupTimestamp(next).store();
							target.getStats().setNextBackupTimestamp(next);
							getApp().getUI().sendBackupStats(null, target);
						} catch (IOException e) {
							DebugException d = new DebugException("Exception adjusting next backup timestamp! " + target + ", " + e, e);
							log.log(Level.WARNING, d.getMessage(), d);
						}
					}
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	private long getFutureDate(String startTimeOfDay, long time) {
		try {
			Date nextStartDate = Time.getFutureDate(startTimeOfDay, new Date(time));
			return nextStartDate.getTime();
		} catch (ParseException e) {
			DebugException d = new DebugException("Exception getting future date! startTimeOfDay=" + startTimeOfDay + ", " + e, e);
			log.log(Level.WARNING, d.getMessage(), d);
		}
		// An unparsable start time falls back to one day after the given time.
		return time + 86400000L;
	}

	// ------------------------------
	// Object methods...
	// ------------------------------

	@Override
	public void log() {
		super.log();
		schedule.log();
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode());
		buffer.append("[ ");
		buffer.append(super.toString());
		buffer.append(" ]");
		return buffer.toString();
	}

	// ------------------------------
	// Private methods...
	// ------------------------------

	/**
	 * Updates the backup schedule based on the manager's current configuration.
	 * @param runImmediately to perform an immediate backup cycle with the new schedule.
	 * Use 'true' when the user changes the schedule and you wish to reflect that
	 * change right away. Use 'false' at startup and whenever a schedule change
	 * occurred by accident.
	 */
	private void updateSchedule(boolean runImmediately) {
		RunWindow runWindow = app.getConfig().serviceBackup.backupRunWindow.getValue();
		// A missing run window falls back to a default RunWindow.
		if (runWindow == null) {
			runWindow = new RunWindow();
		}
		if (runWindow.isAlwaysRun()) {
			schedule.setScheduleAlways(runImmediately);
		} else {
			String start = runWindow.getStartTimeOfDay();
			String end = runWindow.getEndTimeOfDay();
			if (LangUtils.hasValue(start) && LangUtils.hasValue(end)) {
				try {
					schedule.setSchedule(start, end, runImmediately);
				} catch (ParseException e) {
					log.log(Level.WARNING, "Unable to update schedule, invalid time format. " + e.getMessage(), e);
				}
			} else {
				log.log(Level.WARNING, "Invalid schedule; start=" + start + ", end=" + end);
			}
		}
	}

	@Override
	protected Collection<IBackupIdentity> getRelatedSourceIdentities(long sourceId) {
		Collection<IBackupIdentity> otherComputers = new ArrayList<IBackupIdentity>();
		Computer computer = app.getComputer(sourceId);
		if (computer != null) {
			int userId = computer.getUserId();
			Collection<IBackupIdentity> allSourceComputers = getPossibleSourceComputers();
			for (IBackupIdentity otherComputer : allSourceComputers) {
				assert otherComputer instanceof BackupComputer;
				BackupComputer backupComputer = (BackupComputer) otherComputer;
				// Related identities are the same user's other computers, never the computer
				// itself.
				if (computer.getGuid() != otherComputer.getGuid() && userId == backupComputer.getComputer().getUserId()) {
					otherComputers.add(otherComputer);
				}
			}
		} else {
			log.warning("Computer not found or no enc user id for sourceId=" + sourceId + ", sourceComputer=" + computer);
		}
		return otherComputers;
	}

	/**
	 * Updates the backup entities when the social network changes and queues restores when the restore queue changes.
	 */
	public void modelChanged(Model model) {
		log.entering("BackupController", "modelChanged");

		// Model changes before setUp are ignored; setUp builds the entities from scratch.
		if (!super.isSetUp()) {
			log.fine("BackupController is NOT setup...returning");
			return;
		}

		if (model instanceof SocialNetworkModel) {
			log.fine(model.getClass().getSimpleName() + " has changed, updating backup entities.");
			SocialNetworkModel sm = (SocialNetworkModel) model;

			Collection<User> users = sm.getUsers();
			Collection<Computer> computers = sm.getComputers();

			// Order matters: missing entities are created and toggled first, then stale ones
			// deleted, then the survivors' paths and capacities refreshed.
			toggleBackupComputers(computers);
			deleteBackupComputers(sm);
			updateBackupComputers(users, computers);

			wakeupSelector(WakeupCode.ModelChanged);
		} else if (model instanceof RestoreJobQueue) {
			log.fine(model.getClass().getSimpleName() + " has changed.");
			queueRestore();
		}
	}

	/**
	 * Runs in two passes under the controller lock. The first pass stops running restores that
	 * were canceled, dropped from the queue, displaced by the requested job on the same entity, or
	 * no longer available. The second pass hands queued jobs to idle entities. Jobs whose entity
	 * is unknown are removed at the end, and the model is saved only if one was actually removed.
	 */
	public synchronized void queueRestore() {
		log.entering(getClass().getName(), "queueRestore");
		if (!isStarted()) {
			log.finer("queueRestore() do nothing, not started");
			log.exiting(getClass().getName(), "queueRestore");
			return;
		}

		RestoreJobQueue queue = app.getModel().getRestoreQueue();
		StringBuilder logBuffer = new StringBuilder();
		RestoreJob requestedJob = queue.getRequested();

		// First find and cancel anything that we should remove...
		List<BackupTarget> targets = getBackupTargets();
		for (BackupTarget target : targets) {
			RestoreJob targetJob = target.getRestoreJob();
			if (targetJob == null) {
				// nothing to do...
				continue;
			}
			if (targetJob.isCanceled() || queue.get(targetJob.getRestoreId()) == null) {
				target.stopRestore(true);
				getMessageQueueRestoreLogSkip(logBuffer, targetJob, "CANCEL", "user canceled");
			} else {
				// running but do we have a requestedJob?
				if (requestedJob != null && requestedJob.isAvailable(null) && targetJob.getRestoreId() != requestedJob.getRestoreId()
						&& targetJob.getTargetId() == requestedJob.getTargetId()) {
					target.stopRestore(false);
					getMessageQueueRestoreLogSkip(logBuffer, targetJob, "STOP", "user requested another restore");
				} else if (!targetJob.isAvailable(null)) {
					target.stopRestore(false);
					getMessageQueueRestoreLogSkip(logBuffer, targetJob, "STOP", "no longer available");
				}
			}
		}
		List<BackupSource> sources = getBackupSources();
		for (BackupSource source : sources) {
			RestoreJob job = source.getRestoreJob();
			if (job == null) {
				// nothing to do...
				continue;
			}
			if (job.isCanceled() || queue.get(job.getRestoreId()) == null) {
				job.setCanceled(true);
				source.stopLocalRestore(); // cancel immediately.
				getMessageQueueRestoreLogSkip(logBuffer, job, "CANCEL", "user canceled");
			} else {
				// running but do we have a requestedJob?
				if (requestedJob != null && requestedJob.isAvailable(null) && job.getRestoreId() != requestedJob.getRestoreId()
						&& job.getSourceId() == requestedJob.getSourceId()) {
					source.stopLocalRestore();
					getMessageQueueRestoreLogSkip(logBuffer, job, "STOP", "user requested another restore");
				} else if (!job.isAvailable(null)) {
					source.stopLocalRestore();
					getMessageQueueRestoreLogSkip(logBuffer, job, "STOP", "no longer available");
				}
			}
		}
		if (log.isLoggable(Level.FINER) && logBuffer.length() > 0) {
			log.finer("Cancel Restores:\nCancel Restores:\n" + logBuffer);
		}

		// now queue any/all requested restores...
		boolean wakeupBackupSelector = false;
		logBuffer = new StringBuilder();
		List<RestoreJob> jobs = queue.list();
		List<RestoreJob> cleanupJobs = new ArrayList<RestoreJob>();

		for (RestoreJob job : jobs) {
			// A job whose target is this computer is a restore served locally from a BackupSource.
			// Any other job means this computer is the source and the job goes to its
			// BackupTarget.
			if (job.getTargetId() == app.getGuid()) {
				// we are target, so get source...
				long sourceId = job.getSourceId();
				BackupSource source = getBackupSource(sourceId);
				if (source == null) {
					cleanupJobs.add(job); // oops, unknown local restore
					getMessageQueueRestoreLogSkip(logBuffer, job, "REMOVE", "unknown source");
				} else {
					// is this restore available?
					if (!job.isAvailable(logBuffer)) {
						continue;
					}
					// so has a requested job ended up active?
					if (requestedJob != null && requestedJob.isAvailable(null) && job.getRestoreId() != requestedJob.getRestoreId()
							&& job.getSourceId() == requestedJob.getSourceId()) {
						getMessageQueueRestoreLogSkip(logBuffer, job, "SKIP", "let requested win");
						continue;
					}
					// Each source or target holds at most one restore job. An equal job counts as
					// already queued; any other job waits for a later pass.
					if (source.isRestoreJob()) {
						// is it the same restore...that is a skip
						if (source.getRestoreJob().equals(job)) {
							getMessageQueueRestoreLogSkip(logBuffer, job, "SKIP", "already queued");
						} else {
							// NOTE: only one local job to a single source is allowed at a time for now...
							getMessageQueueRestoreLogSkip(logBuffer, job, "SKIP", "source already has a job");
						}
					} else {
						// good to go!
						getMessageQueueRestoreLogSkip(logBuffer, job, "QUEUED", "available");
						try {
							// local connect is easy, just add the job...
							// do we have a private key?
							if (!job.hasPrivateKey()) {
								// Legacy local jobs without a key get one derived from the user's
								// data password. A null key throws here and is caught below, so
								// the job is logged and left in the queue.
								PrivateKey privateKey = getDataKey(job.getUserId(), job.getDataPassword());
								if (privateKey == null) {
									throw new DebugRuntimeException("incorrect password.");
								}
								// LEGACY SUPPORT: Old versions didn't support/use the private key in the local restore path...
								log.info("LEGACY SUPPORT: Setting private key for local restore job=" + job);
								job.setPrivateKey(privateKey.array());
							}
							source.startLocalRestore(job);
						} catch (Throwable e) {
							log.log(Level.WARNING, "Unable to queue restore job, " + e.getMessage(), e);
						}
					}
				}
			} else {
				// remote restore when we are source...
				BackupTarget target = getBackupTarget(job.getTargetId());
				if (target == null) {
					cleanupJobs.add(job); // oops, unknown remote restore
					getMessageQueueRestoreLogSkip(logBuffer, job, "REMOVE", "unknown target");
				} else {
					// is this restore available?
					if (!job.isAvailable(logBuffer)) {
						continue;
					}
					// so has a requested job ended up active?
					if (requestedJob != null && requestedJob.isAvailable(null) && job.getRestoreId() != requestedJob.getRestoreId()
							&& job.getTargetId() == requestedJob.getTargetId()) {
						getMessageQueueRestoreLogSkip(logBuffer, job, "SKIP", "let requested win");
						continue;
					}
					if (target.isRestoreJob()) {
						// is it the same restore...that is a skip
						if (target.getRestoreJob().equals(job)) {
							getMessageQueueRestoreLogSkip(logBuffer, job, "SKIP", "already queued");
						} else {
							// NOTE: only one job to a single target is allowed at a time for now
							getMessageQueueRestoreLogSkip(logBuffer, job, "SKIP", "target already has a job");
						}
					} else {
						// LEGACY SUPPORT: jobs without a private key get ours...
						if (!job.hasPrivateKey()) {
							log.info("LEGACY SUPPORT: Setting private key for remote restore job=" + job);
							ByteArray key = getPrivateKey();
							if (key != null) {
								job.setPrivateKey(key.array());
							}
						}
						// good to go!
						getMessageQueueRestoreLogSkip(logBuffer, job, "QUEUED", "available");
						target.setRestoreJob(job);
						wakeupBackupSelector = true;
					}
				}
			}
		}
		if (log.isLoggable(Level.FINER) && logBuffer.length() > 0) {
			log.finer("Queue Restores:\nQueue Restores:\n" + logBuffer);
		}

		// The selector is woken only when a remote job was assigned. Local restores were already
		// started directly with startLocalRestore.
		if (wakeupBackupSelector) {
			wakeupSelector(WakeupCode.QueueRestore);
		}

		// cleanup any zombie jobs...
		boolean changed = false;
		for (RestoreJob job : cleanupJobs) {
			RestoreJob removedJob = queue.remove(job.getRestoreId());
			changed |= (removedJob != null);
		}
		if (changed) {
			app.getModel().save();
		}
		log.exiting(getClass().getName(), "queueRestore");
	}

	private void getMessageQueueRestoreLogSkip(StringBuilder logBuilder, RestoreJob job, String action, String why) {
		// Arguments {2} and {3} are the target and restore ids; ",number,#" prints them without
		// grouping separators.
		String msg = MessageFormat.format("    {0} ({1}) - job={3,number,#}, target={2,number,#}\n", action, why, job.getTargetId(), job.getRestoreId());
		logBuilder.append(msg);
	}

	/**
	 * Deletes backup sources that are no longer possible and backup targets that are no longer available,
	 * including those whose computer is gone.
	 * @param sm
	 */
	@SuppressWarnings("unchecked")
	private void deleteBackupComputers(SocialNetworkModel sm) {

		List<BackupEntity> backupEntities = getBackupEntities();
		for (Iterator<BackupEntity> iterator = backupEntities.iterator(); iterator.hasNext();) {
			BackupEntity backup = iterator.next();
			// For a child's BackupSource the computer is found by target id, because
			// getBackupIdForSourceComputer puts the child on the target side.
			long guid = (backup.isChild() && backup instanceof BackupSource) ? backup.getTargetId() : backup.getRemoteId();
			Computer c = sm.getComputer(guid);
			if (backup instanceof BackupSource) {
				if (c != null && isPossibleBackupSource(c)) {
					continue;
				}
				log.fine("Deleting non-offered BackupSource! " + backup);
				deleteBackupSource((BackupSource) backup);
			} else {
				if (c != null && isAvailableTarget(c)) {
					continue;
				}
				log.fine("Deleting unavailable BackupTarget! " + backup);
				deleteBackupTarget((BackupTarget) backup);
			}
		}
	}

	/** Compute a BackupId, based on the source guid. */
	private BackupId getBackupIdForSourceComputer(Computer c) {
		// Normally the other computer is the source and this one is the target. For a child that
		// is an available target the roles swap: self 100 and child 200 give BackupId(100, 200).
		long sourceGuid = c.getGuid();
		long targetGuid = getSelf().getGuid();
		if (c.isChild() && c.isAvailableTarget()) {
			sourceGuid = getSelf().getGuid();
			targetGuid = c.getGuid();
		}
		return new BackupId(sourceGuid, targetGuid);
	}

	/**
	 * Go through computers, create any missing backup sources and targets and toggle whether they are used for backup.
	 * @param computers
	 */
	@SuppressWarnings("unchecked")
	private void toggleBackupComputers(Collection<Computer> computers) {
		boolean alertGenerated = false;
		AlertModel alerts = app.getModel().getAlerts();
		for (Computer c : computers) {
			if (isPossibleBackupSource(c)) {
				BackupId backupId = getBackupIdForSourceComputer(c);
				BackupComputer bc = createBackupComputer(c);
				BackupSource source = getBackupSource(backupId);
				if (source == null) {
					// try and create the source...
					try {
						source = createBackupSource(bc);
					} catch (BackupException e) {
						log.log(Level.WARNING, "Unable to create backup source, " + e.getMessage(), e);
					}
				}
				if (source != null) { // it may have nulled...
					// then toggle...
					boolean using = bc.isSource();
					source.setUsingForBackup(using, true);
				}
			}

			if (isAvailableTarget(c)) {
				// toggle the backup target...
				BackupTarget target = getBackupTarget(c.getGuid());
				if (target == null) {
					BackupComputer bc = createBackupComputer(c);
					try {
						target = createBackupTarget(bc);
						// A new target already in use is added to the paths manager right away.
						if (target.isUsingForBackup()) {
							// NOTE: Needn't check here, we create...
							getBackupPathsManager().addNewTarget(target);
						}
					} catch (BackupException e) {
						log.log(Level.WARNING, "Unable to create backup target, " + e.getMessage(), e);
					}
				}
				if (target != null) { // it may have nulled...
					// then toggle...
					boolean using = c.isTarget();
					target.setUsingForBackup(using, true);
					if (c.isTarget()) {
						// has this been a demo run before?
						boolean firstTime = !app.getConfig().helpNovice.is(HelpNovice.INTRO);
						if (firstTime) {
							alerts.addReplace(new HelpIntroAlert());
							alerts.remove(HelpWelcomeAlert.GUID);
							alertGenerated = true;
						}
					}
				}
			}
		}
		if (alertGenerated) {
			app.getModel().save();
			alerts.notifyObservers();
			// now register that with the config. we don't do this if the user has never actually selected a destination...
			app.getConfig().helpNovice.add(HelpNovice.INTRO);
			getApp().saveConfig();
		}
	}

	/**
	 * Go through the users' computers and update their backup sources (allotted bytes and path)...
	 * @param users
	 * @param computers
	 */
	private void updateBackupComputers(Collection<User> users, Collection<Computer> computers) {
		for (User user : users) {
			for (Computer computer : computers) {
				if (computer.getUserId() != user.getUserId()) {
					continue;
				}
				// update sources...
				final BackupId backupId = getBackupIdForSourceComputer(computer);
				final BackupSource backupSource = getBackupSource(backupId);
				if (backupSource != null) {
					try {
						BackupComputer bc = createBackupComputer(computer);
						String manifestPath = buildManifestPath(bc);
						backupSource.updateManifestPath(manifestPath);
						backupSource.setAllottedCapacity(bc.getAllotted(), bc.isAllottedForAllRelated());
					} catch (IOException e) {
						log.log(Level.WARNING, "Exception updating a backup source: " + backupSource + ", e=" + e, e);
					}
				}
			}
		}
	}

	public void setupMoveManifest(SourceManifestCopyJob job, String newArchiveLocation) {
		log.info(String.format("setupMoveManifest; job=%s, path=%s", job, newArchiveLocation));

		BackupSource source = getBackupSource(job.getSourceGuid(), job.getTargetGuid());
		if (source == null) {
			log.warning("Unable to move manifest, the source doesn't exist. " + job);
			job.setError(CopyJob.Error.SYSTEM);
			job.stop(true);
			return;
		}

		// Setup the copy task based on currently configured manifest path.
		String sourcePath = source.getManifestMgr().getManifestPath();
		CopyJob.CopyTask task = new CopyJob.CopyTask(sourcePath, newArchiveLocation, CopyJob.Option.MOVE);
		job.add(task);

		// intended destination
		File file = new File(newArchiveLocation);
		// Every failed check sets an error and stops the job. The copy task is added before any
		// check runs.
		if (!file.exists()) {
			job.setError(CopyJob.Error.DESTINATION_NOT_FOUND);
		} else if (!FileUtility.isDirectory(file)) {
			job.setError(CopyJob.Error.DESTINATION_NOT_DIRECTORY);
		} else if (!file.canRead() || !file.canWrite()) {
			job.setError(CopyJob.Error.DESTINATION_UNAVAILABLE);
		} else {
			try {
				WriteAccessTest test = new WriteAccessTest(newArchiveLocation);
				test.performTest();
			} catch (Throwable e) {
				job.setError(CopyJob.Error.DESTINATION_UNAVAILABLE);
			}
		}

		if (job.isError()) {
			job.stop(true);
			return;
		}

		// dst is not used by another child source
		if (source.isChild() && isDrivePathUsed(newArchiveLocation)) {
			log.warning("Unable to move manifest, drive already using location. dst=" + newArchiveLocation);
			job.setError(CopyJob.Error.DRIVE_PATH_ALREADY_USED);
			job.stop(true);
			return;
		}

		// If source using for backup then only allow move if we can get manifest properties
		if (source.isUsingForBackup()) {
			// Ensure the old manifest directory exists to prevent dir. structure
			// from getting supremely messed up!
			File manifestFile = new File(sourcePath); // file=manifest file
			if (!manifestFile.exists()) {
				job.setError(CopyJob.Error.FILE_NOT_FOUND);
				job.stop(true);
				return;
			}

			// Get the BackupSource properties...
			BackupServerProperties srcProps;
			try {
				srcProps = source.getManifestMgr().getServerProperties();
				job.setSourceManifestProperties(srcProps);
			} catch (IOException e) {
				job.setError(CopyJob.Error.FILE_NOT_FOUND);
				job.stop(true);
				return;
			}
		}
	}

	/**
	 * Creates and returns a BackupComputer based on the given Computer. This
	 * will set the manifestPath properly based on our configuration parameters.
	 * @param c
	 * @return BackupComputer
	 */
	private BackupComputer createBackupComputer(Computer c) {
		// Own computers use their configured allocation. Others use the user's offered bytes,
		// flagged as shared across the user's related computers. A ComputerConfig must exist for
		// the guid.
		boolean own = (c.getUserId() == app.getMyUser().getUserId());
		User user = app.getModel().getSocial().getUser(c.getUserId());
		ComputerConfig computerConfig = app.getConfig().socialNetwork.computerConfigs.get(c.getGuid());
		BackupComputer bc = new BackupComputer(c);
		if (own) {
			bc.setAllotted(computerConfig.allocatedCapacity.getValue().longValue(), false);
		} else {
			bc.setAllotted(user.getOfferedBytes(), true);
		}
		String manifestPath = getManifestPath(c, true);
		bc.setManifestPath(manifestPath);
		bc.setResumeTime(computerConfig.resumeTime.getValue().longValue());
		return bc;
	}

	/**
	 * Get the manifest path for the given computer's backups.
	 * The following priorities are used to decide where it should go:
	 *   1. The manifest path configured for the computer
	 *   2. The manifest path configured for the computer's user
	 *   3. The default configured manifest path
	 * @param c computer related to this manifest path
	 * @param save if true and the computer is a source, store the manifest path in its computer config
	 * @return manifest path
	 */
	private String getManifestPath(Computer c, boolean save) {
		// Priority: computer config, then user config, then the default. Only a path that came
		// from the user config or the default is written back, for sources, and marked as default.
		String manifestPath = getManifestPathFromComputerConfig(c);

		if (!LangUtils.hasValue(manifestPath)) {
			// not explicitly set:
			manifestPath = getManifestPathFromUserConfig(c);
			if (!LangUtils.hasValue(manifestPath)) {
				manifestPath = app.getConfig().serviceBackup.backup.manifestPath.getValue(); // core defaultVal.
			}
			if (save) {
				if (c != null && c.isSource() && LangUtils.hasValue(manifestPath)) {
					// it is a source? OK let's store this, marking it as the default
					ComputerConfig conf = app.getConfig().socialNetwork.computerConfigs.get(c.getGuid());
					conf.manifestPath.setValue(manifestPath);
					conf.manifestPathDefault.setValue(true);
					getApp().saveConfig(); //NOTE: not async!
				}
			}
		}

		assert LangUtils.hasValue(manifestPath) : "Unable to determine manifest path for computer; guid=" + c.getGuid() + ", userId=" + c.getUserId();

		return manifestPath;
	}

	/**
	 * Gets the manifest path from the computer config (or null if unspecified)
	 * @param c
	 * @return
	 */
	private String getManifestPathFromComputerConfig(Computer c) {
		if (c != null) {
			ComputerConfig conf = app.getConfig().socialNetwork.computerConfigs.get(c.getGuid());
			if (conf != null) {
				String manifestPath = conf.manifestPath.getValue();
				return manifestPath;
			}
		}
		return null;
	}

	/**
	 * Gets the manifest path from the user config (or null of unspecified)
	 * @param c
	 * @return
	 */
	private String getManifestPathFromUserConfig(Computer c) {
		if (c != null) {
			UserConfig userConf = app.getConfig().socialNetwork.userConfigs.get(c.getUserId());
			if (userConf != null) {
				String manifestPath = userConf.manifestPath.getValue();
				return manifestPath;
			}
		}
		return null;
	}

	// ------------------------------
	// BackupController methods
	// ------------------------------

	/**
	 * Connects the given BackupTarget over the remote peer's session and tells the remote peer.
	 */
	protected void connectTarget(BackupTarget backupTarget) {
		// Authority targets are never connected without a CPC login.
		if (backupTarget.isAuthority() && !getApp().getPeer().isCPCLoggedIn()) {
			if (log.isLoggable(Level.FINER)) {
				log.finer("Not logged into CPC, skipping connect to backupTarget=" + backupTarget);
			}
			return; // don't allow connection to CPC without being logged in...
		}

		final long sourceGuid = backupTarget.getSourceId();
		long targetGuid = backupTarget.getTargetId(); // includes CPC...
		final long remoteGuid = backupTarget.getRemoteId(); // includes CPC...
		assert (targetGuid == remoteGuid);
		final PeerController pc = app.getPeer();
		final RemotePeer remotePeer = pc.getRemotePeer(remoteGuid);
		if (remotePeer != null) {
			Session session = remotePeer.getSession();
			if (session != null) {
				connectTarget(sourceGuid, targetGuid, session);
				// Get the target
				SocialNetworkModel social = app.getModel().getSocial();
				Computer target = social.getComputer(targetGuid);
				// Is this a BRS?
				if (target.isRestoreServer()) {
					// it is a restore server, target is the CPC!
					targetGuid = social.getCPC().getGuid();
				}
				pc.sendMessage(remotePeer, new SourceBackupConnectedMessage2(sourceGuid, targetGuid));
			} else {
				log.warning("RemotePeer's Session is MISSING while connecting backupTarget=" + backupTarget);
			}
		} else {
			log.warning("RemotePeer is MISSING while connecting backupTarget=" + backupTarget);
		}
	}

	protected void connectSource(long sourceGuid, long targetGuid, Session session, RemotePeer remotePeer) {
		// A failed connect closes the session. remotePeer is null for direct sessions, so no
		// message is sent, but the source is still authorized.
		boolean connected = connectSource(sourceGuid, targetGuid, session);
		if (!connected) {
			log.warning("FAILED to connect remote source, disconnect! sourceGuid=" + sourceGuid);
			if (session != null) {
				session.close();
			}
			return;
		}
		if (remotePeer != null) {
			app.getPeer().sendMessage(remotePeer, new TargetBackupConnectedMessage2(sourceGuid, targetGuid));
		}
		authorizeSource(sourceGuid, targetGuid);
		log.info("BACKUP SOURCE CONNECTED! " + getApp().getGuid() + " to source " + sourceGuid);
	}

	/**
	 * Connects the given non-hosted BackupTarget to its local BackupSource through a direct message provider.
	 */
	protected void connectDirectTarget(BackupTarget backupTarget) {
		assert (!backupTarget.isHosted());
		final BackupSource backupSource = getBackupSource(backupTarget.getSourceId(), backupTarget.getTargetId());
		if (backupSource != null) {
			try {
				DirectMessageProvider directMessageProvider = new DirectMessageProvider();
				directMessageProvider.openLocalSession(new BackupSourceDirectSessionListener(backupSource));
				directMessageProvider.openRemoteSession(new BackupTargetDirectSessionListener(backupTarget));
			} catch (IOException e) {
				DebugException d = new DebugException("Exception in connectDirectTarget for " + backupTarget + ", " + e, e);
				log.log(Level.WARNING, d.getMessage(), d);
			}
		} else {
			log.warning("connectDirectTarget: BackupSource is MISSING for " + backupTarget);
		}
	}

	@Override
	public BackupTarget authorizeTarget(long sourceGuid, long targetGuid) {
		BackupTarget backupTarget = super.authorizeTarget(sourceGuid, targetGuid);
		log.info("BACKUP TARGET CONNECTED! " + getApp().getGuid() + " to target " + targetGuid);
		sendLastConnectedToAuthority(targetGuid, true); // force...
		return backupTarget;
	}

	// ------------------------------
	// BackupSetupReceiver inner class
	// ------------------------------

	public class BackupSetupReceiver {
		public void receiveMessage(SourceBackupConnectedMessage2 msg) {
			long sourceGuid = msg.getSourceGuid();
			long targetGuid = msg.getTargetGuid();
			long remoteGuid = msg.getRemoteGuid();
			assert (sourceGuid == remoteGuid);
			RemotePeer remotePeer = msg.getRemotePeer();
			Computer remoteComputer = getComputer(remotePeer);
			if (remoteComputer == null) {
				return; // unknown computer, ignore...
			}
			connectSource(sourceGuid, targetGuid, remotePeer.getSession(), remotePeer);
		}

		public void receiveMessage(TargetBackupConnectedMessage2 msg) {
			long sourceGuid = msg.getSourceGuid();
			long targetGuid = msg.getTargetGuid();
			long remoteGuid = msg.getRemoteGuid();
			RemotePeer remotePeer = msg.getRemotePeer();
			Computer remoteComputer = getComputer(remotePeer);
			// catch invalid targets, i.e. non-restore servers must connect to a single target.
			if (remoteComputer != null && targetGuid != remoteGuid) {
				if (!remoteComputer.isRestoreServer()) {
					throw new DebugRuntimeException("Invalid target connect! targetGuid=" + targetGuid + ", remoteGuid=" + remoteGuid);
				}
				// redirect the authorization to the remote guid
				targetGuid = remoteGuid;
			}

			if (remoteComputer != null && isAvailableTarget(remoteComputer)) {
				authorizeTarget(sourceGuid, targetGuid);
			} else {
				String debugMessage = "TargetBackupConnectedMessage: RemotePeer not found or not an available target! - remotePeer=" + remotePeer;
				BackupController.log.log(Level.WARNING, debugMessage, new DebugException(debugMessage, new Object[] { msg }));
			}
		}

		private Computer getComputer(RemotePeer remotePeer) {
			return getApp().getModel().getSocial().getComputer(remotePeer.getGuid());
		}
	}

	// ------------------------------
	// BackupConnectWorker inner class
	// ------------------------------

	private class BackupConnectWorker extends AWorker {

		public BackupConnectWorker(String threadName) {
			super(threadName);
		}

		@Override
		protected void doWork() throws Exception {
			final BackupController bc = BackupController.this;
			final PeerController pc = bc.getApp().getPeer();
			List<BackupTarget> backupTargets = bc.getBackupTargets();
			for (BackupTarget target : backupTargets) {
				// Retry timing: a disconnected target is retried 30 s after its last connect time.
				// A connected but unauthorized target is retried after 5 minutes.
				long lastConnDuration = System.currentTimeMillis() - target.getConnectTime();
				if ((!target.isConnected() && lastConnDuration > 30000L)
						|| (!target.isAuthorized() && lastConnDuration > 300000L)) {
					// Not connected or authorized, try to reconnect...
					if (target.isSameIdentity() || target.isChild()) {
						bc.connectDirectTarget(target);
					} else {
						if (pc.isConnected(target.getRemoteId())) {
							bc.connectTarget(target);
						} else {
							if (BackupController.log.isLoggable(Level.FINER)) {
								BackupController.log.finer("BackupTarget needs to connect but the peer is not connected! - target=" + target + ", remotePeer=" + pc.getRemotePeer(target.getRemoteId()));
							}
						}
					}
				}
			}
		}

		@Override
		protected void delay() throws InterruptedException {
			super.delay();
			synchronized (this) {
				wait(5 * 1000);
			}
		}

		@Override
		protected boolean handleException(Throwable e) {
			BackupController.log.log(Level.WARNING, "Exception connection backup! " + e, e);
			return true;
		}
	}

	// ------------------------------
	// Config event handlers
	// ------------------------------

	public void handleEvent(ServiceConfig.Events.UserIdleDelayModifiedEvent event) {
		if (uaw != null) {
			long userIdleDelay = app.getConfig().userIdleDelay.getValue().longValue();
			uaw.setIdleDelayInMillis(userIdleDelay);
		}
	}

	public void handleEvent(ServiceBackupConfig.Events.BackupAlertSettingModifiedEvent event) {
		// Change has occurred, reset the status check now.
		resetBackupStatusCheck();
	}

	public void handleEvent(ServiceBackupConfig.Events.HighBandwidthRateModifiedEvent event) {
		idleCheck();
	}

	public void handleEvent(ServiceBackupConfig.Events.LowBandwidthRateModifiedEvent event) {
		idleCheck();
	}

	public void handleEvent(ServiceBackupConfig.Events.BackupRunWindowModifiedEvent event) {
		// Stored next-backup times are adjusted before the schedule is rebuilt and rechecked.
		adjustNextBackupTimestamp();
		updateSchedule(false);
		getSchedule().performCheck(); // pause if we need to & wait for another start time
	}

	@Override
	public void handleEvent(BackupPathsConfig.Events.PathSetModifiedEvent event) {
		super.handleEvent(event);
		history.updateBackupPaths(getConfig().backupPaths.pathSet.getValue());
	}

	public void handleEvent(BackupConfig.Events.ManifestPathModifiedEvent event) {
		// Re-runs the social model handling so sources pick up the new default manifest path.
		modelChanged(app.getModel().getSocial());
	}

	// ------------------------------
	// JobQueueListener methods
	// ------------------------------

	public void handleEvent(JobQueue.JobStartedEvent event) {
		IJob job = event.getJob();

		if (job instanceof CopyJob) {
			CopyJobResponseMessage jobMsg = new CopyJobResponseMessage();
			jobMsg.setJob((CopyJob) job);
			getApp().getUI().sendMessage(null, jobMsg);
		}

		log.info("STARTED " + job);

		// Order matters here. currentJob is set first so isBeingMoved answers true, then the
		// source is marked not ready. The source is given up to about 30 s to stop, and its
		// manifest files are closed before the copy runs.
		if (job instanceof SourceManifestCopyJob) {
			final SourceManifestCopyJob sourceJob = (SourceManifestCopyJob) job;
			BackupSource source = getBackupSource(sourceJob.getSourceGuid(), sourceJob.getTargetGuid());
			if (source == null) {
				// Should be impossible but here goes.
				DebugException e = new DebugException("Unable to stop source before moving manifest, the source doesn't exist. sourceGuid=" + sourceJob.getSourceGuid(), new Object[] { sourceJob });
				log.log(Level.WARNING, e.toString(), e);
				currentJob = null;
				return;
			}
			currentJob = sourceJob;
			source.backupNotReady(BackupNotReadyCode.MANIFEST_MOVED);
			waitForEntityToStop(source);
			source.getManifestMgr().closeFiles();
		}
	}

	/**
	 * Wait for the backup entity to stop running.
	 * @param entity
	 */
	private void waitForEntityToStop(BackupEntity entity) {
		if (log.isLoggable(Level.FINER)) {
			log.finer("Waiting for BackupEntity to stop running. sourceGuid=" + entity.getIdPair());
		}
		String warn = null;
		try {
			entityStoppedLock.lockInterruptibly();
			Stopwatch sw = new Stopwatch();
			// Each signal or 35 s timeout rechecks the entity. Once 30,000 ms have passed it gives
			// up with a warning, so the job queue is never blocked indefinitely.
			while (entity.isRemoteRestoring() || entity.isBackingUp()) {
				entityStoppedCondition.await(35L, TimeUnit.SECONDS);
				if (sw.getElapsed() >= 30000) {
					warn = "Unable to wait for BackupEntity to stop, we have already waited " + Time.getElapsedTimeString(sw.getElapsed()) + ". " + entity.getIdPair();
					break;
				}
			}
		} catch (InterruptedException e) {
			warn = "Unable to wait for BackupSource to stop we were interrupted. " + entity.getIdPair();
		}
		finally {
			entityStoppedLock.unlock();
		}
		if (LangUtils.hasValue(warn)) {
			log.log(Level.WARNING, warn);
		}
	}

	public void handleEvent(JobQueue.JobUpdateEvent event) {
	}

	public void handleEvent(JobQueue.JobStoppedEvent event) {
		IJob job = event.getJob();
		if (!job.isDone()) {
			log.info("STOPPED " + job); // TODO: set the job in an error state once already moved, can't recover from this...
			return;
		}
		log.info("COMPLETED " + job);

		if (job instanceof SourceManifestCopyJob) {
			currentJob = null;

			// If the copy job made it without error, update the config that we moved the manifest, then
			// reconfigure the BackupSource with the new location.
			final SourceManifestCopyJob sourceJob = (SourceManifestCopyJob) job;
			// The computer config is keyed by the other end: the target guid when this computer is
			// the source, otherwise the source guid.
			long guid = (sourceJob.getSourceGuid() == app.getGuid()) ? sourceJob.getTargetGuid() : sourceJob.getSourceGuid(); // other end.
			BackupSource source = getBackupSource(sourceJob.getSourceGuid(), sourceJob.getTargetGuid());
			try {
				if (!sourceJob.isError() && !sourceJob.isCanceled()) {
					// Reconfigure the BackupSource. Let the entity qualify the manifest path name.
					ComputerConfig config = getApp().getConfig().socialNetwork.computerConfigs.get(guid);
					String oldManifestPath = (source != null) ? source.getManifestMgr().getManifestPath() : null;
					// The old location is the parent folder of the current manifest file. Only a
					// destination different from it rewrites the config and notifies observers.
					String oldManifestLocation = (source != null) ? new File(oldManifestPath).getParent() : config.manifestPath.getValue();
					String newManifestPath = sourceJob.getDestination();
					if (!LangUtils.equals(oldManifestLocation, newManifestPath)) {
						config.manifestPath.setValue(sourceJob.getDestination());
						config.manifestPathDefault.setValue(false);
						getApp().saveConfig(); // NOTE: not async
						app.getUI().sendConfigResponse(null);
						getApp().getModel().getSocial().notifyObservers();
						/*
						 * NOTE: Normally, when the ComputerConfig changes it isn't sufficient to tear down the BackupSource associated
						 * with the computer. For example, if the local cache has changed, we don't need anything more than to flush 
						 * the BackupCache object and it will reload it from the new location.
						 * 
						 * However, if the manifest path has changed we have to delete the source and create a new one (so that
						 * things like directory watchers etc. can be moved in one go). Currently the system picks up the config
						 * changes quickly but a bit messily by relying on various bits of luck and chance.
						 * 
						 * We can clean this up by having a listener which explicitly invalidates a source when the manifest 
						 * path has changed in the corresponding ComputerConfig
						 */
						if (source != null) {
							CopyJob.Option option = sourceJob.getOldArchiveRetention();
							// The old archive is deleted only when the job's retention option is
							// CONFLICT_OVERWRITE; otherwise it stays on disk.
							if (CopyJob.Option.CONFLICT_OVERWRITE.equals(option)) {
								deleteOldBackupArchive(oldManifestPath);
							} else
								log.info("Keep old manifest directory - " + oldManifestPath);
						}
					}
				}
			} finally {
				// backupReady runs in finally so the source resumes even after an error, a cancel
				// or an exception.
				if (source != null) {
					source.backupReady(BackupNotReadyCode.MANIFEST_MOVED);
				}
			}
		}

		if (job instanceof CopyJob) { // move any copy job to client
			CopyJobResponseMessage jobMsg = new CopyJobResponseMessage();
			jobMsg.setJob((CopyJob) job);
			getApp().getUI().sendMessage(null, jobMsg);
		}
	}

	public void deleteOldBackupArchive(String oldManifestPath) {
		log.info("Deleting old manifest directory - " + oldManifestPath);
		boolean deleted = FileUtility.deleteAll(new File(oldManifestPath));
		if (deleted) {
			log.info("  DELETED - " + oldManifestPath);
		} else {
			log.log(Level.WARNING, "Unable to delete old manifest directory - " + oldManifestPath);
		}
	}

	public void attach(BackupSource src, String dst) {
		if (src == null) {
			throw new RuntimeException("Unable to attach archive, no BackupSource.");
		}

		log.info(String.format("ATTACH existing backup to an archive. src=%s, newDir=%s", src.getIdPair(), dst));

		// Stop all BackupSource stuff before re-mapping the manifest path.
		src.backupNotReady(BackupNotReadyCode.MANIFEST_MOVED);
		waitForEntityToStop(src);
		src.getManifestMgr().closeFiles();
		// Update the manifest properties,
		long guid = (src.isChild()) ? src.getTargetId() : src.getSourceId();
		ComputerConfig config = getApp().getConfig().socialNetwork.computerConfigs.get(guid);
		config.manifestPath.setValue(dst);
		config.manifestPathDefault.setValue(false);
		getApp().saveConfig(); //NOTE: not async!
		app.getUI().sendConfigResponse(null);
		getApp().getModel().getSocial().notifyObservers();
		src.backupReady(BackupNotReadyCode.MANIFEST_MOVED);
	}

	// ------------------------------
	// BackupTargetDirectSessionListener inner class
	// ------------------------------

	private class BackupTargetDirectSessionListener implements ISessionListener {
		private final BackupTarget target;

		public BackupTargetDirectSessionListener(BackupTarget target) {
			this.target = target;
		}

		/**
		 * The target connects when the direct session is created and authorizes when it is ready.
		 * The source side connects only on ready.
		 */
		public void sessionCreated(Session session) {
			connectTarget(target.getSourceId(), target.getTargetId(), session);
		}

		public void sessionReady(Session session) {
			authorizeTarget(target.getSourceId(), target.getTargetId());
		}

		public void sessionEnded(Session session) {
			target.disconnect(session);
		}
	}

	// ------------------------------
	// BackupSourceDirectSessionListener inner class
	// ------------------------------

	private class BackupSourceDirectSessionListener implements ISessionListener {
		private final BackupSource source;

		public BackupSourceDirectSessionListener(BackupSource source) {
			this.source = source;
		}

		public void sessionCreated(Session session) {
		}

		public void sessionReady(Session session) {
			connectSource(source.getSourceId(), source.getTargetId(), session, null);
		}

		public void sessionEnded(Session session) {
			source.disconnect(session);
		}
	}

	// ------------------------------
	// Static methods...
	// ------------------------------

	/**
	 * Gets the last time (in system millis) that the target was last connected to, as stored in the session.
	 * @param session
	 * @param targetGuid
	 * @return
	 */
	private static final Long getLastConnectedTime(Session session, long targetGuid) {
		String key = LAST_CONNECTED_KEY_PREFIX + targetGuid;
		// Values are always stored as Long by setLastConnectedTime.
		Long lastConnected = (Long) session.get(key);
		return lastConnected;
	}

	/**
	 * Sets the last time (in system millis) that the target was last connected to, stored in the session.
	 * @param session
	 * @param targetGuid
	 * @param lastConnectedTime
	 */
	private static final void setLastConnectedTime(Session session, long targetGuid, long lastConnectedTime) {
		String key = LAST_CONNECTED_KEY_PREFIX + targetGuid;
		session.put(key, new Long(lastConnectedTime));
	}

	public void setSecurityKey(SecurityKeyType securityKeyType, PrivateKey privateKey, PublicKey publicKey) {
		if (!isSetUp()) {
			log.info("BackupController is not setup when setting security keys. securityKeyType=" + securityKeyType
					+ ", privateKey=" + privateKey + ", publicKey=" + publicKey);
			return;
		}

		ComputerUniqueId guid = app.getComputerUniqueId();

		boolean typeChanged = !guid.getSecurityKeyType().equals(securityKeyType);
		if (typeChanged) {
			// Notify the user in History that we are undergoing an upgrade in their securitykey type (e.g. lock vs un-lock...)...
			// TODO: Put the information on the server too...?
			HistoryLogger.info("History.securityKeyTypeUpgraded");
		}

		String keyChangedMsg = "";
		// A null privateKey never counts as a change.
		boolean privateKeyChanged = (privateKey != null && !LangUtils.equals(privateKey, guid.getPrivateKey()));
		if (privateKeyChanged) {
			String from = guid.getPrivateKey() != null ? guid.getPrivateKey().getChecksum().asHex() : "NONE";
			keyChangedMsg = ". PrivateKey changed from " + from + " to " + privateKey.getChecksum().asHex();
			HistoryLogger.info("History.securityKeyChanged");
		}
		boolean publicKeyChanged = (publicKey != null && !LangUtils.equals(publicKey, guid.getPublicKey()));

		guid.setKeys(securityKeyType, privateKey, publicKey);
		log.config("SecurityKeyType is " + securityKeyType + keyChangedMsg);
		guid.log();

		// Resend the key everywhere to pick up the new keys and anything else that could be effected.
		if (privateKey != null) {
			app.getMyComputer().setPrivateKeyChecksum(privateKey.getChecksum());
		}
		app.getModel().getSocial().notifyObservers();
		setPrivateKey(guid.getPrivateKey(), true); // Need to set the key on the BackupManager for restores and any sources or targets that may exist when level is changed.

		// Targets are revalidated only when the key type or public key changed while the private
		// key stayed the same.
		if ((typeChanged || publicKeyChanged) && !privateKeyChanged) {
			validateTargets();
		}

		app.getUI().sendComputerLicense(false); //TODO: remove this when UIController can listen to the ComputerModel (or ServiceController)... { to force-refresh the locked UI view...}
	}

	/**
	 * A call from UI interface to un-lock my locked account...
	 * @param password for my locked account...
	 * @return true if successfully decrypted (i.e. account now unlocked), false if not.
	 */
	public boolean decryptBackupKey(String password) {
		log.info("SecurityKey decrypt locked key.");
		boolean success = false;
		ComputerUniqueId guid = app.getComputerUniqueId();
		PublicKey publicKey = guid.getPublicKey();
		PrivateKey privateKey = publicKey.getPrivateKey(password);
		if (privateKey != null) {
			assert guid.getSecurityKeyType().equals(SecurityKeyType.PrivatePassword) : "Only makes sence to decrypt for private data password security.";
			guid.setKeys(SecurityKeyType.PrivatePassword, privateKey, publicKey);
			log.info("SecurityKey decrypted.");
			guid.log();
			success = true;
		}
		if (!success) {
			// FALSE password.
			return false;
		}
		setPrivateKey(guid.getPrivateKey(), true);
		getApp().getUI().sendComputerLicense(false);
		return true;
	}

	public SecurityKeyInfo getSecurityKeyInfo(long sourceGuid) {
		SecurityKeyInfo info = new SecurityKeyInfo(sourceGuid);
		ComputerUniqueId guid = app.getComputerUniqueId();
		Computer src = app.getComputer(sourceGuid);

		try {
			// cache the Computer checksum if found...
			info.setPrivateKeyChecksum(src.getPrivateKeyChecksum());
			info.setSecurityKeyType(SecurityKeyType.CustomKey); // defaulting...

			// Own computers are answered from local keys first. Otherwise the manifest of a used
			// source is read, and finally the computer or related-source checksum fills a missing
			// checksum.
			if (src.isOwn()) {
				// we have the info (or more) already
				SecurityKeyType type = guid.getSecurityKeyType();
				info.setSecurityKeyType(type);
				if (guid.getSecurityKeyType().equals(SecurityKeyType.AccountPassword)) {
					if (guid.isPrivateKey()) {
						info.setPrivateKey(guid.getPrivateKey());
						return info;
					} else {
						info.setPublicKey(guid.getPublicKey());
						return info;
					}
				} else if (guid.getSecurityKeyType().equals(SecurityKeyType.PrivatePassword)) {
					info.setPublicKey(guid.getPublicKey());
					return info;
				} else if (guid.getSecurityKeyType().equals(SecurityKeyType.CustomKey) && guid.isPrivateKey()) {
					if (src.isSelf()) {
						info.setPrivateKey(guid.getPrivateKey());
						return info;
					} else {
						// A custom key is shared with another own computer only when the checksums
						// match.
						MD5Value myChecksum = guid.getPrivateKey().getChecksum();
						MD5Value srcChecksum = info.getPrivateKeyChecksum();
						if (LangUtils.equals(myChecksum, srcChecksum)) {
							info.setPrivateKey(guid.getPrivateKey());
							return info;
						}
					}
				}
			}
			BackupSource bsrc = findBackupSource(sourceGuid);
			if (bsrc != null) {
				try {
					BackupServerProperties props = bsrc.getManifestMgr().getServerProperties();
					SecurityKeyType type = props.getSecurityKeyType();
					info.setSecurityKeyType(type);

					MD5Value checksum = props.getPrivateKeyChecksum();
					info.setPrivateKeyChecksum(checksum);

					byte[] bytes = props.getDataKey();
					if (bytes != null) {
						PublicKey key = new PublicKey(bytes);
						info.setPublicKey(key);
					}
				} catch (IOException e) {
					String msg = "Unable to get security key type! " + e;
					log.log(Level.WARNING, msg, new DebugException(msg, e));
				}
			}
		} finally {
			// use the computer checksum if not known...
			if (info.getPrivateKeyChecksum() == null) {
				MD5Value md5 = findPrivateKeyChecksum(sourceGuid);
				info.setPrivateKeyChecksum(md5);
			}
		}
		return info;
	}

	/**
	 * @param sourceGuid
	 * @return the first backup source for the given guid that is used for backup, or null
	 */
	private BackupSource findBackupSource(long sourceGuid) {
		List<BackupSource> backupSources = getBackupSources();
		for (BackupSource src : backupSources) {
			if (src.getSourceId() == sourceGuid && src.isUsingForBackup()) {
				return src;
			}
		}
		return null;
	}

	/**
	 * Finds the private key checksum for the given source, from its computer or from the manifests of
	 * the backup sources of the same user.
	 * @param sourceGuid
	 * @return
	 */
	public MD5Value findPrivateKeyChecksum(long sourceGuid) {
		Computer src = app.getComputer(sourceGuid);
		if (src == null) {
			return null; // no computer found for the given guid...
		}
		if (src.getPrivateKeyChecksum() != null) {
			return src.getPrivateKeyChecksum();
		}
		if (!isSetUp()) {
			return null;
		}
		boolean ignoreCustom = false;
		List<BackupSource> sources = getBackupSources();
		for (BackupSource bs : sources) {
			// Reset per source: a custom key on a sibling computer belongs to that computer and is
			// skipped.
			ignoreCustom = false; // reset...
			if (bs != null && bs.isUsingForBackup()) {
				if (bs.getSourceId() != sourceGuid) {
					Computer c = app.getComputer(bs.getSourceId());
					if (c == null || c.getUserId() != src.getUserId()) {
						continue;
					}
					ignoreCustom = true; // another computer of the same user, a custom key there doesn't apply...
				}
				try {
					BackupServerProperties props = bs.getManifestMgr().getServerProperties();
					SecurityKeyType type = props.getSecurityKeyType();
					if (type == null) {
						continue;
					}
					boolean custom = type.equals(SecurityKeyType.CustomKey);
					if (ignoreCustom && custom) {
						continue;
					}
					MD5Value checksum = props.getPrivateKeyChecksum();
					return checksum;
				} catch (IOException e) {
					if (log.isLoggable(Level.FINER)) {
						log.log(Level.WARNING, "Unable to find privateKey checksum for " + sourceGuid + ". " + e.getMessage(), e);
					}
				}
			}
		}
		return null;
	}

	public PrivateKey getDataKey(int userId, String dataPassword) {
		// For our own user the stored key is returned and dataPassword is ignored.
		if (userId == app.getMyUser().getUserId()) {
			// it's me!
			PrivateKey privateKey = app.getComputerUniqueId().getPrivateKey(); // If I have a stored private key it is the one...not the password one k?
			return privateKey;
		}
		byte[] key2Bytes = null;

		List<BackupSource> sources = getBackupSources();
		for (BackupSource s : sources) {
			Computer c = app.getModel().getSocial().getComputer(s.getSourceId());
			if (c.getUserId() != userId) {
				continue;
			}
			key2Bytes = s.getDataKey();
			if (key2Bytes != null) {
				break;
			}
		}

		// No data key at all throws. A wrong password returns null below.
		if (key2Bytes == null) {
			throw new DebugRuntimeException("Unable to get data key, no data key found in any sources for user. userId=" + userId);
		}

		PublicKey key2 = new PublicKey(key2Bytes);
		PrivateKey privateKey = key2.getPrivateKey(dataPassword); // as long as we have the right password...
		if (privateKey != null) {
			return privateKey;
		}
		// incorrect password...
		return null;
	}

	public Properties findArchive(String folder) throws InvalidArchiveException {
		return findArchive(new File(folder));
	}

	/**
	 * Walks up through parents until a readable directory holding cp.properties is found. A folder
	 * with no parent returns null without being checked. The folder name must parse to the archive
	 * guid: "123" with guid 123 passes, "abc" throws.
	 */
	public Properties findArchive(File folder) throws InvalidArchiveException {
		File parent = folder.getParentFile();
		if (parent == null) {
			return null;
		}

		if (!FileUtility.isDirectory(folder)) {
			return findArchive(parent);
		}

		File archivePropertiesFile = new File(folder + "/" + "cp.properties");
		if (!archivePropertiesFile.exists() || !archivePropertiesFile.canRead()) {
			return findArchive(parent);
		}

		Properties details = new Properties();
		long size = FileUtility.calcDiskUsage(folder);
		BackupServerProperties archiveProperties = new BackupServerProperties(archivePropertiesFile);
		archiveProperties.setSize(size);
		details.putAll(archiveProperties);

		// Assumes all archive folders are guids.
		long guid = archiveProperties.getGuid();
		Path manifestPath = new Path(folder.getAbsolutePath(), true);
		String manifestPathName = manifestPath.getName();
		try {
			long archiveNumber = Long.parseLong(manifestPathName);
			if (archiveNumber != guid) {
				throw new InvalidArchiveException(String.format("Invalid archive, parent folder name not equal to archive guid. dir=%s, guid=%d", folder, guid));
			}
		} catch (NumberFormatException e) {
			throw new InvalidArchiveException(String.format("Invalid archive, parent folder name not a guid. dir=%s, guid=%d", folder, guid));
		}

		return details;
	}

	/** Returns true if the given path, safePath, is already the manifest path of a child computer. */
	public boolean isDrivePathUsed(String safePath) {
		try {
			Set<File> paths = new HashSet<File>();

			ComputerConfigSet<ComputerConfig> configs = app.getConfig().socialNetwork.computerConfigs;
			List<Computer> computers = app.getModel().getSocial().getComputers();
			for (Computer c : computers) {
				if (!c.isChild()) {
					continue;
				}
				ComputerConfig cc = configs.get(c.getGuid());
				String manifestPathString = cc.manifestPath.getValue();
				if (LangUtils.hasValue(manifestPathString)) {
					File manifestPath = new File(manifestPathString);
					paths.add(manifestPath);
				} else {
					DebugException e = new DebugException("NULL manifestPath for ComputerConfig of child computer.");
					log.log(Level.WARNING, e.getMessage() + "\n" + c + "\n" + cc);
					// move on to next...
				}
			}
			// File equality compares path strings as given, not canonical paths. Any error answers
			// false.
			boolean used = paths.contains(new File(safePath));
			return used;
		} catch (Throwable e) {
			log.log(Level.WARNING, "Unable to determine if drive path is used. path=" + safePath + ". " + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Passes the last user activity time reported by the tray to the tray activity driver, if that driver is in use.
	 * @param lastActivity
	 */
	public void setUserActivity(long lastActivity) {
		// Tray activity is used only when the tray driver is active.
		if (uaw != null && uaw.getDriver() instanceof TrayUserActivityDriver) {
			log.finer("UAW Set user activity from tray, " + lastActivity + ".");
			TrayUserActivityDriver d = (TrayUserActivityDriver) uaw.getDriver();
			d.setUserActivity(lastActivity);
		} else if (uaw == null) {
			log.finer("UAW Ignore user activity from tray, not started yet.");
		} else {
			log.finer("UAW Ignore user activity from tray. driver=" + uaw.getDriver().getClass().getSimpleName());
		}
	}

}
