/*
 * Starts and runs the background backup service process. main checks the JVM temp directory,
 * creates the single CPService instance and then blocks on MAIN_MONITOR until shutdown. start()
 * merges the command-line and CP_ARGS properties, copies any staged custom files, loads native
 * libraries, the XML config and logging, then builds the model, the history log, the shared
 * peer/backup message provider and the UI controller, runs upgrades and patches, and finally
 * starts the peer layer. The ServiceConfig and the ServiceModel are shared state that most methods
 * read and save; authorize, changeLicense, deauthorize and updateSocialNetwork change both and
 * notify observers. Shutdown goes through stop() and exit(): on non-Windows platforms System.exit
 * fires the shutdown hook that runs cleanup, while on Windows cleanup runs directly with an 8
 * second halt as a fallback, and both paths notify MAIN_MONITOR to release main.
 */
package com.ixlatra.service;

import static com.renrilin.utils.LangUtils.getClassShortName;
import static com.renrilin.utils.LangUtils.hasValue;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPCLogCopier;
import com.ixlatra.common.CPLogFormat;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.PublicKey;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.ixlatra.common.alert.ApplyingPatchAlert;
import com.ixlatra.common.alert.DownloadingPatchAlert;
import com.ixlatra.common.alert.FreeTrialAlert;
import com.ixlatra.common.alert.FriendInvitationAcceptedAlert;
import com.ixlatra.common.alert.FriendInviteRequestAlert;
import com.ixlatra.common.alert.FriendSpaceRequestAlert;
import com.ixlatra.common.alert.HelpPersonalizeAlert;
import com.ixlatra.common.alert.HelpWelcomeAlert;
import com.ixlatra.common.alert.LicenseExpiredAlert;
import com.ixlatra.common.alert.MissingDataPassword;
import com.ixlatra.common.alert.PatchFailedAlert;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.config.HelpNovice;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.ServiceUIConfig;
import com.ixlatra.common.config.UserConfig;
import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2;
import com.ixlatra.common.license.CPLicense;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.LocalLicenseModel;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.model.SocialNetworkModel;
import com.ixlatra.service.peer.Authorizer;
import com.ixlatra.service.peer.PeerController;
import com.ixlatra.service.proxy.ProxyAutoConfigService;
import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.upgrade.DownloadManager;
import com.ixlatra.service.upgrade.PatchManager;
import com.ixlatra.service.upgrade.UpgradeManager;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.backup.handler.BackupHandlerFactory;
import com.renrilin.config.IConfigComponent;
import com.renrilin.crypto.StringHasher;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.i18n.Text;
import com.renrilin.io.FileUtility;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.lang.ClassPathHacker;
import com.renrilin.lang.NativeLibraryLoader;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.FileHandlerParams;
import com.renrilin.logging.SystemOut;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.messaging.nio.MessageProviderOptions;
import com.renrilin.messaging.proxy.pac.ProxyAutoConfig;
import com.renrilin.os.CPNative;
import com.renrilin.os.CommonFolders;
import com.renrilin.os.FileCopier;
import com.renrilin.os.mac.io.IOPolicy;
import com.renrilin.os.mac.io.MacIOPriority;
import com.renrilin.os.posix.PosixProcessCommands;
import com.renrilin.os.win.process.ProcessUtil;
import com.renrilin.os.win.process.WindowsPriorityClass;
import com.renrilin.os.win.process.WindowsPriorityClassMapper;
import com.renrilin.os.win.registry.RegistryEditor;
import com.renrilin.peer.PeerFactory;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.utils.AppUtil;
import com.renrilin.utils.ArrayUtils;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsVersion;
import com.renrilin.utils.PropertiesUtil;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.renrilin.watcher.ISystemCheck;
import com.renrilin.watcher.SystemWatcher;
import com.renrilin.xml.XmlTool;
import com.jniwrapper.win32.process.CurrentProcess;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import jtux.UProcess;

/**
 * main creates one instance and keeps it in the static service field so that the static exit() can
 * reach cleanup(). The instance also serves as the download handler passed to DownloadManager and
 * as the target of the config event listener.
 */
public class CPService implements IBackupApp, DownloadManager.IDownloadHandler, CPServiceMBean {

	/**
	 * loadConfig, copyCustom and loadNativeLibraries run before readLoggingConfiguration
	 * configures LogManager, and they report through SystemOut rather than this logger.
	 */
	public static final Logger log = Logger.getLogger(CPService.class.getName());

	/**
	 * Created together with peer in initPeerControllers, on the same MessageProvider. It is null
	 * until that call and is replaced each time deauthorize runs after start-up.
	 */
	private BackupController backup;
	private UIController ui;
	private PeerController peer;
	private ServiceConfig config;
	/**
	 * The raw argument array, kept only for logging and toString; the parsed form lives in
	 * programArguments.
	 */
	private String[] startArgs;
	/**
	 * Set by loadModel. deauthorize sets it to null and calls loadModel again to get a fresh
	 * model, so it changes identity across a deauthorization.
	 */
	private ServiceModel model;
	/**
	 * Created in start only after config and logging are loaded. getGuid, getMyComputer, getMyUser
	 * and toString all dereference it, so they can't be used before that point.
	 */
	private ComputerUniqueId guid;

	/**
	 * Created in start from the model's copy queue and started right away; it stays null when
	 * start returns early on an 'exit' command.
	 */
	private FileCopier fileCopier;

	/**
	 * Holds the command-line properties, with the entries of a CP_ARGS property string merged in
	 * after them during start.
	 */
	private final PropertiesUtil programArguments = new PropertiesUtil(new Properties());
	private final long startTimeInMillis = Time.getNowInMillis();
	/**
	 * Runs the 'command' argument during start and any later strings passed to runCommand.
	 */
	private final ServiceCommand command = new ServiceCommand(this);
	/**
	 * Set only after NativeLibraryLoader succeeds; a failure there calls System.exit(1) instead of
	 * leaving this false.
	 */
	private boolean librariesLoaded = false;

	/**
	 * Resolved against the working directory, like every other relative path in this class.
	 */
	private static final String DEFAULT_LOG_PROPERTIES_FILENAME = "conf/service.log.properties";
	/**
	 * An empty marker file that loadConfig creates under the config folder while channelPartner is
	 * on; nothing here removes it when the flag is turned off.
	 */
	private static final String CHANNEL_PARTNER_INDICATOR_FILENAME = ".cpp";
	private static final String APP_CODE = "CPS";

	/**
	 * Computed during class initialisation, which also caches appBaseName, so the appBaseName
	 * system property must already be set when this class is loaded.
	 */
	private static final String CPD_SHORTCUT = getAppBaseName() + " Tray.lnk";

	/**
	 * Created in start before initPeerControllers; checkUpgrade uses it to remove failed upgrades,
	 * and downloadPatches starts it.
	 */
	private DownloadManager downloadMgr;

	/**
	 * loadConfig registers it on the locale and systray settings together with an event class; the
	 * two handleEvent overloads below take those event types.
	 */
	private final IListener listener = new Listener(this);

	/**
	 * main waits on this lock. The shutdown hook and exit() call notifyAll on it to let main
	 * return.
	 */
	public static final Object MAIN_MONITOR = new Object[0];
	private static final String GENERATE = "generate";

	/**
	 * exit() dereferences this on Windows, so the process must have been started through main.
	 */
	private static CPService service;
	/**
	 * Set by stop(). start checks it after the patch step, and main skips its wait when it is
	 * already true.
	 */
	private static boolean stopped = false;
	/**
	 * When true, cleanup closes the model without saving it. start sets it for dev runs whose
	 * commands contain both 'exit' and 'clean all', and cleaning() sets it directly.
	 */
	private static boolean cleanAndExit = false;

	/**
	 * Captured in the constructor before any configured locale is applied; checkLocale falls back
	 * to it when the configured locale is empty.
	 */
	private final Locale machineDefaultLocale;

	/**
	 * Base name of the application, read from the appBaseName system property.
	 */
	private static String appBaseName;

	/**
	 * This will be set until the starting process has completed
	 */
	private boolean starting = true;

	/**
	 * Constructor for CPService.
	 */
	public CPService() {
		super();
		// Runs before loadConfig and checkLocale can call Locale.setDefault, so it holds the JVM's
		// original locale.
		machineDefaultLocale = Locale.getDefault();
		// Registers this instance with Authorizer; start later calls Authorizer.reauthorize, which
		// relies on this.
		Authorizer.setApp(this);
	}

	/**
	 * Runs the whole start-up sequence on the calling thread. Each step depends on the ones before
	 * it: logging needs the config, the model needs the guid, and the controllers need the model
	 * and the download manager. A BindException or PeerException ends in exit(false) and any other
	 * Throwable in exit(true) with thread dumps. The finally block clears starting on every path,
	 * including the early returns.
	 */
	public void start(final String[] args) {
		// Reset at each start because it is static.
		stopped = false;
		startArgs = args;
		// non-Windows platforms clean up through a shutdown hook
		if (!SystemProperties.isOs(Os.Windows)) {
			SystemOut.info(getClass(), "start", "Adding shutdown hook.");
			// The hook is registered before anything is loaded, so it also runs when a later step
			// calls System.exit; cleanup null-checks each controller for that reason.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					try {
						SystemOut.fine(getClass(), "run", "ShutdownHook...calling cleanup");
						// cleanup runs on the hook thread. main is woken only after a further 2
						// second pause, and halt(0) then ends the JVM without waiting for main or
						// any other hook.
						cleanup();
						SystemOut.fine(getClass(), "run", "ShutdownHook...sleeping 2 seconds");
						Thread.sleep(2000);
						synchronized (MAIN_MONITOR) {
							SystemOut.fine(getClass(), "run", "ShutdownHook...notify main of shutdown.");
							MAIN_MONITOR.notifyAll();
						}
					} catch (final InterruptedException e) {
					}
					SystemOut.fine(getClass(), "run", "ShutdownHook...calling halt.");
					Runtime.getRuntime().halt(0);
				}
			});
		}
		try {
			// program arguments
			final Properties argProps = AppUtil.getCommandLineProperties(args);
			this.programArguments.setFromAnother(argProps);
			final String cpargs = this.programArguments.getOptional("CP_ARGS");
			if (hasValue(cpargs)) {
				final Properties cpArgProps = AppUtil.fromString(cpargs);
				this.programArguments.setFromAnother(cpArgProps);
			}

			// The version override applies only in the dev environment and must parse as a long.
			final String version = this.programArguments.getOptional("version");
			if (hasValue(version) && SystemProperties.isDevEnv()) {
				CPVersion.setVersion(Long.parseLong(version));
				SystemOut.info(getClass(), "start", "VERSION CHANGED to " + CPVersion.asString());
			}

			final boolean waitForCustom = this.programArguments.getOptionalBoolean("waitForCustom", false);
			// Runs first so that files copied out of the custom folder are in place before native
			// libraries, the config and logging are loaded.
			copyCustom(waitForCustom);

			// The returned loader log is held until logging is configured and is written below at
			// CONFIG level.
			final String libLog = loadNativeLibraries();

			// readLoggingConfiguration reads the log file settings from the config, and the PAC
			// service is given the same config, so loadConfig must come first.
			loadConfig();
			readLoggingConfiguration();
			ProxyAutoConfigService.start(this.config, new CPNative());

			log.info("*************************************************************");
			log.info("*************************************************************");
			log.info("STARTED " + getAppBaseName() + "Service - " + this.config.serviceUI.getServiceLocation());
			log.info("CPVERSION = " + CPVersion.asString());
			// Built only now because it takes this service and the loaded config; loadModel and
			// every guid getter need it.
			this.guid = new ComputerUniqueId(this);
			log.info(String.format("CPGUID = %s from %s", this.guid, this.guid.getOrigin()));
			SystemProperties.logEnvironment(Level.CONFIG);
			log.info("Locale = " + Locale.getDefault().getDisplayName(Locale.ENGLISH));
			log.info("ProClient = " + this.config.channelPartner);
			log.info("ARGS = " + ArrayUtils.toString(this.startArgs));
			log.info(this.config.servicePeer.authority.getValue().toString());
			log.config(libLog);
			ClassPathHacker.logURLs(Level.CONFIG);
			// true writes the app log immediately; it is written again once start-up completes.
			writeAppLog(true);
			log.config("*** PROGRAM ARGUMENT PROPERTIES ***");
			this.programArguments.dumpProperties(log, Level.CONFIG);
			SystemProperties.dumpProperties(log, Level.CONFIG);

			XmlTool.log(); // so we can see which ones are used

			// Set the Windows process priority class and priority boost. This impacts scheduling of CPU time slices.
			if (SystemProperties.isOs(Os.Windows)) {
				try {
					final CurrentProcess cp = new CurrentProcess();
					final boolean windowsPriorityBoost = this.config.windowsPriorityBoost.getValue().booleanValue();
					cp.setPriorityBoost(windowsPriorityBoost);
					// The priority class is always set to NORMAL; only the boost flag comes from
					// the config.
					cp.setPriorityClass(WindowsPriorityClassMapper.getPriorityClass(WindowsPriorityClass.NORMAL));
				} catch (final Exception e) {
					log.log(Level.WARNING, "Exception setting process priority and boost! " + e, e);
				}
			} else if (SystemProperties.isOs(Os.Macintosh) && !SystemProperties.isOsVersion(OsVersion.MacTiger)) {
				try {
					final MacIOPriority macIOPriority = this.config.macIOPriority.get();
					IOPolicy.getInstance().setIoPolicy(macIOPriority);
					final MacIOPriority after = IOPolicy.getInstance().getIoPolicy();
					log.info("IOPriority after setting=" + after);
				} catch (final Exception e) {
					log.log(Level.WARNING, "Exception setting io policy! " + e, e);
				}
			}

			// Initialize the backup handlers before the model and controllers are loaded.
			final String handlerFile = this.config.serviceBackup.backup.handlerFile.getValue();
			// Must run before loadModel, which the existing comment above requires.
			BackupHandlerFactory.initialize(handlerFile);

			loadModel();
			// With false, the history logger isn't reopened inside the check because
			// HistoryLogger.init runs on the next line; stale history files from another locale
			// are deleted before init opens them.
			checkHistoryLogLocale(false);
			HistoryLogger.init(this.config.historyLog.getValue());
			HistoryLogger.info(getClass().getSimpleName() + ".started");

			// Needs the model loaded, because it restores a missing authority address from the
			// model's CPC computer.
			checkAuthority();

			this.config.log();
			log.config("Config: " + this.config);
			log.info("*************************************************************");

			logIds();

			StringHasher.C42.verifyMethodsExist(log);

			final String commands = this.programArguments.getOptional("command");

			// Matching is by substring. For example, 'clean all;exit' sets the flag in the dev
			// environment, while 'exit' alone doesn't.
			cleanAndExit = SystemProperties.isDevEnv() && hasValue(commands) && commands.indexOf("exit") > -1 && commands.indexOf("clean all") > -1;

			// Commands run before the file copier, peer, backup or UI controller exists.
			this.command.runAll(commands);

			// After an early return here, main still waits on MAIN_MONITOR unless a command has
			// stopped the service.
			if (hasValue(commands) && commands.indexOf("exit") > -1) {
				log.info("Command-line EXIT, skipping setup and start.");
				return;
			}

			// Must follow loadModel, since the copy queue belongs to the model.
			this.fileCopier = new FileCopier(this.model.getCopyQueue());
			this.fileCopier.start();

			this.downloadMgr = new DownloadManager(this, new File(this.config.servicePeer.upgradePath.getValue()));
			// Creates the peer and backup controllers but doesn't start them; backup setUp and
			// peer start come after the upgrade and patch checks.
			initPeerControllers();

			// A port already in use surfaces as the BindException handled at the bottom of this
			// method.
			this.ui = new UIController(this, this.config.serviceUI.getServiceLocation());
			this.ui.start();

			// Clean failed upgrades and run the upgrade tasks. Needs the download manager initialized.
			checkUpgrade();

			// Stop if a patch is being run
			if (PatchManager.run(this, true)) {
				log.info("PatchManager indicated that patches must be applied!");
				return;
			}
			// A command, a patch or a FilesRemovedSystemCheck may already have called stop().
			if (stopped) {
				log.info("CPService has already been stopped!");
				return;
			}

			configureStartMenu(this.config.systrayOnStartup.getValue());

			// An unauthorized service sets up backup later, through changeLicense (which calls
			// setUp when backup isn't set up) or through deauthorize after start-up.
			if (this.model.isAuthorized()) {
				this.backup.setUp();
			} else {
				log.info("Not authorized, skip setting up backup layer.");
			}

			// A PeerException from here is reported as the peer location already being listened
			// on.
			this.peer.start();

			// Adds a periodic check that stops the service if the default config file disappears.
			SystemWatcher.addSystemCheck(new FilesRemovedSystemCheck());

			// Write the vars script to the bin directory if it is missing
			writeSystemScript();

			// Cleared before the reauthorize step below, because deauthorize rebuilds the UI
			// observers and the peer and backup controllers only when starting is false.
			this.starting = false;
			log.info("CrashPlanService started.");
			log.info("*************************************************************");
			writeAppLog(true);

			// Covers a model that is authenticated but has lost its authorization; Authorizer is
			// asked to fetch the model again.
			final boolean reauthorize = getModel().isAuthenticated() && !getModel().isAuthorized();
			if (reauthorize) {
				log.info("AUTH: REAUTH - reauth to get model. NOT AUTHORIZED  but authenticated");
				Authorizer.reauthorize();
			}
		} catch (final BindException e) {
			log.log(Level.WARNING, ">>>>> CPService is already running on " + this.config.serviceUI.getServiceLocation().getFullAddress() + " <<<<<");
			exit(false);
		} catch (final PeerException e) {
			log.log(Level.WARNING, ">>>>> CPService is already listening on " + this.config.location + " <<<<<");
			exit(false);
		} catch (final Throwable e) {
			// The Throwable catch also covers Errors; exit(true) dumps every thread's stack before
			// stopping.
			log.log(Level.WARNING, "" + e.getMessage(), e);
			System.out.println("Exiting!!! " + e);
			e.printStackTrace();
			exit(true);
		} finally {
			this.starting = false;
		}
	}

	public void writeAppLog() {
		// The public form lets the writer choose its own timing, while start forces an immediate
		// write.
		new CPServiceAppLogWriter(this).write();
	}

	private void writeAppLog(final boolean immediate) {
		new CPServiceAppLogWriter(this).write(immediate);
	}

	public String[] getStartArgs() {
		return this.startArgs;
	}

	public boolean isStarting() {
		return this.starting;
	}

	/**
	 * Builds a single MessageProvider from the servicePeer and serviceBackup settings and hands it
	 * to a new PeerController and a new BackupController, replacing whatever peer and backup held.
	 * Callers must start the peer and set up backup afterwards. It runs once during start and
	 * again from deauthorize after start-up.
	 */
	private void initPeerControllers() {
		final MessageProviderOptions options = new MessageProviderOptions();
		options.name = "Peer";
		options.numWorkers = this.config.servicePeer.inboundWorkers.getValue();
		options.socketSendBufferSize = this.config.servicePeer.socketSendBufferSize.getValue();
		options.socketReceiveBufferSize = this.config.servicePeer.socketReceiveBufferSize.getValue();
		// Traffic class and tcpNoDelay come from the backup section, while the buffer sizes and
		// worker count come from the peer section.
		options.trafficClass = this.config.serviceBackup.tcpTrafficClass.get();
		options.tcpNoDelay = this.config.serviceBackup.tcpNoDelay.getValue();
		options.securityEnabled = true;
		options.watchNetworkInterfaces = true;
		options.inboundMessageBufferSize = this.config.servicePeer.inboundMessageBufferSize.getValue();
		options.outboundMessageBufferSize = this.config.servicePeer.outboundMessageBufferSize.getValue();
		options.siteLocalInboundMessageBufferSize = this.config.servicePeer.siteLocalInboundMessageBufferSize.getValue();
		options.siteLocalOutboundMessageBufferSize = this.config.servicePeer.siteLocalOutboundMessageBufferSize.getValue();
		log.info("Creating MessageProvider with options=" + options);
		if (!options.securityEnabled) {
			log.info("Disabling MessageProvider's Security Provider!");
		}
		final MessageProvider provider = new MessageProvider(options);
		provider.logSocketDefaults();
		// while the proxy is on, outgoing connections go through the proxies the local PAC file names
		provider.setProxyAutoConfig(() -> this.config.servicePeer.useProxy.getValue() ? new ProxyAutoConfig(new File(CpsFolders.getPACFile())) : null);
		this.peer = new PeerController(this, provider);
		this.backup = new BackupController(this, provider);
	}

	/**
	 * Writes bin/vars.bat on Windows or bin/vars.sh elsewhere, only when the file is absent; an
	 * existing file is never rewritten. Failures are logged and start-up continues.
	 */
	private void writeSystemScript() {
		final String filename = SystemProperties.isOs(Os.Windows) ? "bin/vars.bat" : "bin/vars.sh";
		final File varsFile = new File(filename);
		if (!varsFile.exists()) {
			try {
				log.info("Missing vars file; " + filename);
				final String newline = System.getProperty("line.separator");
				final boolean proClient = this.config.channelPartner.getValue();
				// true whenever appBaseName differs from the built-in default name.
				final boolean oem = !getAppBaseName().equals("CrashPlan");
				final StringBuilder script = new StringBuilder();
				script.append("SET APP_BASE_NAME=" + getAppBaseName()).append(newline);
				script.append("SET APP_BASE_NAME_LOWER=" + getAppBaseName().toLowerCase()).append(newline);
				// The canonical path of the working directory, so the script records the absolute
				// install folder.
				script.append("SET APP_DIR=" + new File(".").getCanonicalPath()).append(newline);
				if (proClient) {
					script.append("SET PRO_CLIENT=true").append(newline);
				}
				if (oem) {
					script.append("SET OEM=true").append(newline);
				}
				FileUtility.writeBytes(filename, script.toString().getBytes());
				log.info("Written vars file; " + filename);
			} catch (final Throwable e) {
				log.log(Level.WARNING, "Unable to write vars file, " + filename + ". " + e.getMessage(), e);
			}
		}
	}

	/**
	 * @return Returns the fileCopier.
	 */
	public FileCopier getFileCopier() {
		return this.fileCopier;
	}

	/**
	 * Builds ServiceConfig from the optional 'config' file argument and, when configInCommon is
	 * set, the common data folder. It registers the two event listeners before load, then repairs
	 * the authority, the machine username and userHome, and saves once if any of them changed.
	 * deauthorize also calls it after config.delete(), so every step must also work on a fresh
	 * default config.
	 */
	private void loadConfig() throws Exception {
		SystemOut.info(getClass(), "loadConfig", "BEGIN Loading Configuration");
		try {
			final File configXmlFile = this.programArguments.getOptionalFile("config");
			final boolean configInCommon = this.programArguments.getOptionalBoolean("configInCommon", false);
			File configXmlPath = null;
			// In the dev environment the common folder gets the config file's base name as a
			// suffix. For example, config=conf/test1.xml with c42.app.commonDataFolder=/data
			// becomes /data/test1; a second call sees the /test1 ending and leaves it alone.
			if (configInCommon) {
				final String commonProp = SystemProperties.getOptional("c42.app.commonDataFolder");
				if (configXmlFile != null && hasValue(commonProp) && SystemProperties.isDevEnv()) {
					final String filename = configXmlFile.getName();
					final int ind = filename.indexOf(".xml");
					// ind > 0 means a name that starts with '.xml' keeps its whole name.
					final String configName = ind > 0 ? filename.substring(0, ind) : filename;
					if (!commonProp.endsWith("/" + configName)) {
						System.setProperty("c42.app.commonDataFolder", commonProp + "/" + configName);
					}
				}
				final String commonPath = CommonFolders.getCommonData(getAppBaseName());
				configXmlPath = new File(commonPath);
			}
			this.config = new ServiceConfig(configXmlFile, configXmlPath);
			this.config.serviceUI.locale.addListener(this.listener, ServiceUIConfig.Events.LocaleModifiedEvent.class);
			this.config.systrayOnStartup.addListener(this.listener, ServiceConfig.Events.SystrayOnStartupModifiedEvent.class);
			this.config.load(getAppBaseName());

			boolean configChanged = false;
			AuthorityLocation authority = getConfig().servicePeer.authority.getValue();
			// Repairs only a missing authority or an empty address; an authority that has an
			// address is kept as it is.
			if (authority == null || !hasValue(authority.getAddress())) {
				if (authority == null) {
					authority = new AuthorityLocation();
					this.config.servicePeer.authority.setValue(authority);
					configChanged = true;
					SystemOut.info(getClass(), "loadConfig", "  No authority, use default. " + authority);
				}
				// Don't have an authority, lets check for one from a previous version
				final Computer cpc = getConfig().servicePeer.central.getValue();
				// Moves an old-style central computer address into the authority and clears
				// central, so the migration happens only once.
				if (cpc != null) {
					authority.setAddress(cpc.getFullAddress());
					SystemOut.info(getClass(), "loadConfig", "  Converting old 'central' config to 'authority'. authority=" + authority + ", cpc=" + cpc);
					// Don't need this anymore
					this.config.servicePeer.central.setValue(null);
					configChanged = true;
				}
			}
			assert authority != null;

			SystemOut.info(getClass(), "loadConfig", "  " + authority);

			// fill in the machine username if the authority is missing parameters
			final boolean missingParam = this.config.servicePeer.authority.getValue().isMissingParam();
			// The username is looked up in the program arguments, then in system properties, then
			// in the environment, and the first non-empty value wins after trimming. The config
			// counts as changed only if useMachineUsername reports an update.
			if (missingParam) {
				String usernameSource = "ARGS";
				String username = this.programArguments.getOptional("CP_USER_NAME");
				if (!hasValue(username)) {
					usernameSource = "JAVA";
					username = SystemProperties.getOptional("CP_USER_NAME");
					if (!hasValue(username)) {
						usernameSource = "ENV";
						username = System.getenv("CP_USER_NAME");
					}
				}
				if (hasValue(username)) {
					username = username.trim();
					if (this.config.servicePeer.authority.getValue().useMachineUsername(username)) {
						configChanged = true;
						SystemOut.info(getClass(), "loadConfig",
								"  SET config.servicePeer.authority.username to " + username + ", src=" + usernameSource);
					}
				}
			}

			// Same lookup order as the username, applied only when the config has no userHome;
			// storeUserHome may also add the home folder as the default backup path.
			String userhome = this.config.userHome.getValue();
			if (!hasValue(userhome)) {
				userhome = this.programArguments.getOptional("CP_USER_HOME");
				String userhomeSource = "ARGS";
				if (!hasValue(userhome)) {
					userhome = SystemProperties.getOptional("CP_USER_HOME");
					userhomeSource = "JAVA";
					if (!hasValue(userhome)) {
						userhome = System.getenv("CP_USER_HOME");
						userhomeSource = "ENV";
					}
				}
				if (hasValue(userhome) && storeUserHome(userhome)) {
					configChanged = true;
					SystemOut.info(getClass(), "loadConfig", "  SET config.userHome to " + userhome + ", src=" + userhomeSource);
				}
			}
			// With no address, hideAddress is forced off even when it was already off, which also
			// triggers a save.
			if (!hasValue(authority.getAddress())) {
				SystemOut.info(getClass(), "loadConfig", "  SET config.servicePeer.authority.hideAddress=false, no address exists.");
				authority.setHideAddress(false);
				configChanged = true;
			}

			if (configChanged) {
				this.config.save();
			}

			final boolean channelPartner = getConfig().channelPartner.getValue();
			// The marker file is created under the config folder only if it is missing.
			if (channelPartner) {
				final File file = new File(this.config.getConfPath() + "/" + CHANNEL_PARTNER_INDICATOR_FILENAME);
				if (!file.exists()) {
					SystemOut.info(getClass(), "loadConfig", "  Created ProClient indicator file at " + file);
					file.createNewFile();
				}
			}

			// These dev overrides are applied after the save above, so this method doesn't write
			// them to disk; a later config save can.
			if (SystemProperties.isDevEnv()) {
				final String lic = this.programArguments.getOptional("license");
				if (hasValue(lic)) {
					this.config.licenseFile.setValue(lic);
				}

				final Boolean proClient = this.programArguments.getOptionalBoolean("channelPartner");
				if (proClient != null) {
					this.config.channelPartner.setValue(proClient);
				}

				final String computerName = this.config.getName();
				System.setProperty("COMPUTERNAME", computerName);
			}

		} finally {
			SystemOut.info(getClass(), "loadConfig", "END Loading Configuration");
		}
	}

	/**
	 * Fills userHome only when the config has none; it returns false when one is already set or
	 * the argument is empty. When the backup path set has no top-level paths and wasn't explicitly
	 * cleared, the trimmed home folder becomes its first path. The backup controller is told only
	 * if it exists, and it doesn't yet during loadConfig. The caller is responsible for saving the
	 * config.
	 */
	public boolean storeUserHome(final String newUserHome) {
		final boolean needsUserHome = !hasValue(this.config.userHome.getValue());
		if (needsUserHome && hasValue(newUserHome)) {
			log.info("SET config.userHome to " + newUserHome);
			this.config.userHome.setValue(newUserHome.trim());
			final String configUserHome = this.config.userHome.getValue();
			// put some default backup paths
			final PathSet backupPaths = this.config.serviceBackup.backup.backupPaths.pathSet.getValue();
			final boolean needsDefaultPath = backupPaths.getTopLevelPaths().size() == 0 && !backupPaths.isCleared();
			if (needsDefaultPath) {
				log.info("No default backup path, using " + configUserHome);
				this.config.serviceBackup.backup.backupPaths.pathSet.addPath(new Path(configUserHome, true));
				if (getBackupController() != null) {
					getBackupController().getBackupPathsManager().backupPathsChanged();
				}
			}
			return true;
		}
		return false;
	}

	public void handleEvent(final ServiceUIConfig.Events.LocaleModifiedEvent event) {
		// true lets the history logger reopen after history files are deleted for the new locale.
		checkLocale(true);
	}

	/**
	 * Compares the configured locale with the JVM default and, on a difference, switches the
	 * default, rebuilds the shared Text instance, checks the history log for the new locale and
	 * reloads the history bundle. An empty configured locale means fall back to the locale
	 * captured at construction. Nothing happens when the locales already match.
	 */
	private void checkLocale(final boolean reinitHistory) {
		if (hasValue(this.config.serviceUI.locale.getValue())) {
			final Locale confLocale = this.config.serviceUI.getLocale();
			final Locale currentLocale = Locale.getDefault();
			if (!currentLocale.equals(confLocale)) {
				log.config("Locale changed to " + confLocale.getDisplayName(Locale.ENGLISH));
				Locale.setDefault(confLocale);
				CPText.clearInstance();
				Text.setInstance(CPText.getTextInstance());
				checkHistoryLogLocale(reinitHistory);
				HistoryLogger.reinitBundle();
			}
		} else {
			// revert back to machine default
			final Locale currentLocale = Locale.getDefault();
			if (!currentLocale.equals(this.machineDefaultLocale)) {
				log.config("Locale changed to " + this.machineDefaultLocale.getDisplayName(Locale.ENGLISH));
				Locale.setDefault(this.machineDefaultLocale);
				CPText.clearInstance();
				Text.setInstance(CPText.getTextInstance());
				checkHistoryLogLocale(reinitHistory);
				HistoryLogger.reinitBundle();
			}
		}
	}

	private void checkHistoryLogLocale(final boolean reinitHistory) {
		// Returns early if it is called before loadModel has run.
		if (this.model == null) {
			return;
		}
		final Locale conf = this.config.serviceUI.getLocale();
		final Locale history = this.model.getHistoryLocale();
		// When either locale is missing, the configured one is simply recorded and no history is
		// deleted. For example, history en_US with config fr_FR takes the else branch: the history
		// files are deleted and fr_FR is saved.
		if (history == null || conf == null) {
			this.model.setHistoryLocale(conf);
			this.model.save();
		} else if (!conf.equals(history)) {
			log.info("Deleting history files since the locale has changed from " + history + " to " + conf);
			// The history log pattern was made absolute in readLoggingConfiguration, so the file
			// found here doesn't depend on later working-directory changes.
			final String pattern = this.config.historyLog.getPattern();
			final File historyFile = HistoryLogger.getFile(pattern);
			final boolean deleted = FileUtility.deleteAll(historyFile);
			if (deleted) {
				log.info("Deleted history file, " + historyFile);
			}
			this.model.setHistoryLocale(conf);
			this.model.save();
			// Reinit after changing the model.
			if (reinitHistory) {
				try {
					HistoryLogger.init(this.config.historyLog.getValue());
					HistoryLogger.info(getClass().getSimpleName() + ".started");
				} catch (final IOException e) {
					log.log(Level.WARNING, "Unable to reinit history logger. " + e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Copies a staged .Custom folder into the install: skin files first, then lang files pruned
	 * against the originals, then every remaining file at the same relative path. It then writes
	 * the ~custom marker and deletes the staging folder. With waitForCustom it polls every 250 ms
	 * for up to 10 seconds for the folder to appear. Any failure is printed and start-up
	 * continues.
	 */
	private void copyCustom(final boolean waitForCustom) {
		SystemOut.info(getClass(), "copyCustom", "BEGIN Copy Custom, waitForCustom=" + waitForCustom);
		try {
			final File customDir = new File(Custom.SRC_DIR);
			if (waitForCustom) {
				SystemOut.info(getClass(), "copyCustom", "  Waiting for custom skin to appear in " + customDir);
				try {
					final Stopwatch sw = new Stopwatch();
					final long maxWait = 10000; // 10 seconds
					// The loop ends as soon as the folder exists or 10000 ms have elapsed; a
					// folder that appears after 1.3 s is found after about six sleeps.
					while (true) {
						if (customDir.exists()) {
							break;
						}
						if (sw.getElapsed() < maxWait) {
							Thread.sleep(250);
						} else {
							break;
						}
					}
					SystemOut.info(getClass(), "copyCustom", "  Waited " + Formatter.getDurationString(sw.getElapsed()) + " for custom skin to appear in "
							+ customDir);
				} catch (final InterruptedException e) {
					SystemOut.info(getClass(), "copyCustom", "  InterruptedException while waiting for custom skin to appear in " + customDir);
				}
			} else {
				SystemOut.info(getClass(), "copyCustom", "  NOT waiting for custom skin to appear in " + customDir);
			}
			try {
				if (customDir.exists() && customDir.isDirectory()) {
					SystemOut.info(getClass(), "copyCustom", "  Copying custom skin from " + customDir);
					SystemOut.info(getClass(), "copyCustom", "  Waiting 2s...");
					Thread.sleep(2000);
					// The skin and lang subfolders are copied and deleted first, so the recursive
					// copy that follows doesn't see them a second time.
					copyCustomSkin();
					copyCustomLang();
					copyCustom(customDir);
					// The marker is created in the working directory after all copies succeed; an
					// exception before this point leaves no marker.
					new File(Custom.MARK).createNewFile();
					SystemOut.info(getClass(), "copyCustom", "  Delete " + customDir);
					FileUtility.deleteAll(customDir);
					SystemOut.info(getClass(), "copyCustom", "  DONE copying custom.");
				} else {
					SystemOut.info(getClass(), "copyCustom", "  No custom skin to copy from " + customDir);
				}
			} catch (final Throwable e) {
				final String msg = "  Exception copying custom config - " + e;
				SystemOut.log(Level.WARNING, getClass(), "copyCustom", msg);
				e.printStackTrace();
			}
		} finally {
			SystemOut.info(getClass(), "copyCustom", "END Copy Custom");
		}
	}

	/**
	 * Copies only the top-level files of the skin folder into skin/custom/ and ignores subfolders;
	 * the whole source folder is then deleted.
	 */
	private void copyCustomSkin() throws Exception {
		final File srcSkinDir = new File(Custom.SRC_SKIN_DIR);
		if (srcSkinDir.exists() && srcSkinDir.isDirectory()) {
			SystemOut.info(getClass(), "copyCustom", "Custom src skin dir found: " + srcSkinDir);
			final File[] files = srcSkinDir.listFiles();
			if (files != null && files.length > 0) {
				for (final File file : files) {
					if (file.isFile()) {
						final String to = Custom.SKIN_CUSTOM_DIR + file.getName();
						SystemOut.info(getClass(), "copyCustom", "Copying custom skin " + file + " to " + to);
						FileUtility.copyFile(file, new File(to));
					}
				}
			}
			FileUtility.deleteAll(srcSkinDir);
		}
	}

	/**
	 * For each lang file, if lang/<name> exists, only the entries that differ from it are written
	 * to lang/custom/<name> through Properties.store, which writes ISO 8859-1 with escapes and
	 * drops the original order and comments. Files without an original are copied unchanged. The
	 * source folder is deleted afterwards.
	 */
	private void copyCustomLang() throws Exception {
		final File srcLangDir = new File(Custom.SRC_LANG_DIR);
		if (srcLangDir.exists() && srcLangDir.isDirectory()) {
			SystemOut.info(getClass(), "copyCustom", "Custom src lang dir found: " + srcLangDir);
			final File[] files = srcLangDir.listFiles();
			if (files != null && files.length > 0) {
				// mkdir creates just the last folder level, so the lang folder itself must already
				// exist.
				new File(Custom.LANG_CUSTOM_DIR).mkdir();
				for (final File file : files) {
					if (file.isFile()) {
						final String to = Custom.LANG_CUSTOM_DIR + file.getName();
						// try and prune the matching identical entries
						final File orig = new File("lang/" + file.getName());
						if (orig.exists()) {
							final Properties pruned = pruneLang(orig, file);
							final FileOutputStream out = new FileOutputStream(to);
							try {
								pruned.store(out, "This file contains the differences only.  Pruned and written on " + new Date(System.currentTimeMillis()));
							} finally {
								out.close();
							}
						} else {
							// orig doesn't exist so just copy the file.
							SystemOut.info(getClass(), "copyCustom", "Copying custom lang " + file + " to " + to);
							FileUtility.copyFile(file, new File(to));
						}
					}
				}
			}
			FileUtility.deleteAll(srcLangDir);
		}
	}

	/**
	 * Removes from the custom set every key whose value equals the original's exactly; keys that
	 * exist only in the custom file, or that differ, remain. For example, orig a=Hi,b=Bye with
	 * custom a=Hi,b=Ciao,c=X gives {b=Ciao, c=X}.
	 */
	private Properties pruneLang(final File orig, final File custom) throws Exception {
		final Properties origProps = new Properties();
		final Properties customProps = new Properties();

		FileInputStream in = new FileInputStream(orig);
		try {
			origProps.load(in);
		} finally {
			in.close();
		}

		in = new FileInputStream(custom);
		try {
			customProps.load(in);
		} finally {
			in.close();
		}

		// Remove the shared entries
		final Iterator iterator = customProps.keySet().iterator();
		while (iterator.hasNext()) {
			final String key = (String) iterator.next();
			final String value = customProps.getProperty(key);
			final String origValue = origProps.getProperty(key);
			if (origValue != null && origValue.equals(value)) {
				SystemOut.fine(getClass(), "pruneLang", "Pruning identical custom lang key=" + key + ", custom file=" + custom.getName());
				// Removing through the key set iterator also removes the entry from customProps.
				iterator.remove();
			}
		}

		return customProps;
	}

	/**
	 * Walks the folder recursively and copies each file to its absolute path with the .Custom/
	 * segment removed. For example, /app/.Custom/conf/x.xml goes to /app/conf/x.xml.
	 */
	private void copyCustom(final File parent) throws Exception {
		final File[] files = parent.listFiles();
		if (files != null) {
			for (final File file : files) {
				if (file.isDirectory()) {
					copyCustom(file);
				} else {
					// Separators are normalised first, so the match against the forward-slash
					// SRC_DIR also works with Windows paths.
					final String to = FileUtility.fixSeparators(file.getAbsolutePath()).replaceAll(Custom.SRC_DIR, "");
					SystemOut.info(getClass(), "copyCustom", "Copying custom " + file + " to " + to);
					FileUtility.copyFile(file, new File(to));
				}
			}
		}
	}

	/*
	 * Appends the native library locations to the path; exits if that fails.
	 */
	private String loadNativeLibraries() {
		// Returns the loader's log text; start writes it once logging is configured.
		String libLog = null;
		try {
			libLog = NativeLibraryLoader.appendToPath();
			this.librariesLoaded = true;
		} catch (final Exception e) {
			SystemOut.warning(CPService.class, "loadNativeLibraries", "Unable to load native libraries, exiting!", e);
			System.exit(1);
		}
		return libLog;
	}

	/**
	 * Logs the process ids and limits.
	 */
	public void logIds() {

		// The POSIX platforms log uid, gid, pid and the current and maximum open-file limits.
		// Windows logs only the pid, and any other platform logs nothing.
		if (SystemProperties.isOs(Os.Macintosh) || SystemProperties.isOs(Os.Linux) || SystemProperties.isOs(Os.Solaris)) {
			log.info("uid: " + PosixProcessCommands.getuid());
			log.info("gid: " + PosixProcessCommands.getgid());
			log.info("pid: " + PosixProcessCommands.getpid());

			final UProcess.s_rlimit rlimit = PosixProcessCommands.getOpenFilesLimit();
			log.info("open files: cur=" + rlimit.rlim_cur + ", max=" + rlimit.rlim_max);
		}

		if (SystemProperties.isOs(Os.Windows)) {
			log.info("pid: " + ProcessUtil.getProcessID());
		}
	}

	/**
	 * Handles two version markers. A non-zero upgradeVersion that differs from the running version
	 * means the upgrade didn't take, so the downloaded upgrades are removed, and the marker is
	 * cleared in either case. Then a missing or zero lastKnownVersion, or one lower than the
	 * running version, runs UpgradeManager and records the running version; a lastKnownVersion
	 * equal to or higher than the running version skips it. Any Throwable is logged and start-up
	 * continues.
	 */
	private void checkUpgrade() {
		try {

			final long currentVersion = CPVersion.getVersion();

			// Clean failed upgrades
			final Long upgradeVersion = this.config.servicePeer.upgradeVersion.getValue();
			if (upgradeVersion != null && upgradeVersion > 0) {
				if (!upgradeVersion.equals(currentVersion)) {
					// Upgrade has failed
					final String msg = "Upgrade failed, cleaning failed upgrades - upgradeVersion=" + upgradeVersion + ", currentVersion=" + currentVersion;
					log.log(Level.WARNING, msg, new DebugException(msg, new String[] { this.toString() }));
					this.downloadMgr.removeUpgrades(currentVersion);
				}
				// Now that we've checked it get rid of it
				this.config.servicePeer.upgradeVersion.setValue(null);
				this.config.save();
			}

			boolean skipUpgrade = false;
			boolean upgrade = false;
			final Long lastKnownVersion = this.config.servicePeer.lastKnownVersion.getValue();
			// Example: lastKnown 100 and current 120 writes the applying and complete history
			// lines around UpgradeManager, then stores 120. A missing value runs UpgradeManager
			// without those history lines.
			if (lastKnownVersion != null && lastKnownVersion > 0) {
				if (lastKnownVersion < currentVersion) {
					upgrade = true;
				} else {
					// No apparent upgrade
					skipUpgrade = true;
				}
			}

			if (!skipUpgrade) {
				if (upgrade) {
					HistoryLogger.info(getClass().getSimpleName() + "upgrade.applying", CPFormatter.formatVersionNumber(currentVersion));
				}
				UpgradeManager.run(this);
				if (upgrade) {
					HistoryLogger.info(getClass().getSimpleName() + "upgrade.complete", CPFormatter.formatVersionNumber(currentVersion));
				}
				this.config.servicePeer.lastKnownVersion.setValue(currentVersion);
				this.config.save();
			}

		} catch (final Throwable e) {
			log.log(Level.SEVERE, "Exception checking for upgrades! " + e, e);
		}
	}

	/**
	 * Loads the model only when none is held, which after deauthorize is always the case.
	 * loadModelCheckGuidAgainstModel can itself call deauthorize, which sets the model to null and
	 * calls this method again. Alert cleanup below saves the model and the config only if
	 * something changed.
	 */
	private void loadModel() {
		log.entering("BackupService", "loadServiceModel");
		log.log(Level.INFO, "**** LOAD MODEL ****");

		if (this.model == null) {
			this.model = ServiceModel.load(this.config, getGuid(), this);
		}

		// Dev only: load the license from a local license file
		LocalLicenseModel dm = null;
		// In the dev environment a valid local license file supplies the license, password and
		// login key, and supplies the keys only when the guid has no private key yet.
		if (SystemProperties.isDevEnv()) {
			final String licenseFilename = this.config.licenseFile.getValue();
			if (hasValue(licenseFilename)) {
				dm = LocalLicenseModel.load(licenseFilename);
				if (dm != null && dm.isValid()) {
					if (getComputerUniqueId().getPrivateKey() == null) {
						getComputerUniqueId().setKeys(dm.getSecurityKeyType(), dm.getPrivateKey(), dm.getPublicKey());
					}
					this.model.setLicense(dm.getLicense(), true);
					this.model.setPassword(dm.getPassword());
					this.model.save();
					this.model.saveLoginKey(dm.getLoginKey());
				}
			}
		}

		// An empty social network is rebuilt from this service before the guid check, which looks
		// computers up in it.
		if (this.model.getSocial().isEmpty()) {
			this.model.getSocial().reset(this);
		}
		loadModelCheckGuidAgainstModel();

		boolean save = false;
		// The welcome alert is shown once; the config's helpNovice flag records that it was shown.
		if (!this.config.helpNovice.is(HelpNovice.WELCOME)) {
			// New user or never got the verbose welcome, do it now.
			getModel().getAlerts().addReplace(new HelpWelcomeAlert());
			this.config.helpNovice.add(HelpNovice.WELCOME);
			save = true;
		}

		// Patch alerts are cleared at every load; downloadPatches and downloadFailed add them
		// again when a new download runs.
		save |= this.model.getAlerts().remove(DownloadingPatchAlert.GUID);
		save |= this.model.getAlerts().remove(ApplyingPatchAlert.GUID);
		save |= this.model.getAlerts().remove(PatchFailedAlert.GUID);

		save |= loadModelRemoveDeprecatedAlerts();

		// The config is saved together with the model because the welcome flag may have changed.
		if (save) {
			getModel().save();
			getConfig().save(); // since we set this too.
		}

		log.config("GUID is " + getGuid());
		if (this.model.isAuthorized()) {
			log.config("AUTHORIZED!");
			this.guid.log();
			this.model.log();
		} else {
			log.config("NOT AUTHORIZED " + (this.model.isAuthenticated() ? " but authenticated" : ""));
			this.guid.log();
			this.model.log();
		}
	}

	/**
	 * Returns true if at least one of the four alert kinds was present and removed.
	 */
	private boolean loadModelRemoveDeprecatedAlerts() {
		boolean save = false;
		save |= this.model.getAlerts().remove(LicenseExpiredAlert.GUID);
		save |= this.model.getAlerts().removeType(FreeTrialAlert.class);
		save |= this.model.getAlerts().remove(HelpPersonalizeAlert.GUID);
		save |= this.model.getAlerts().remove(MissingDataPassword.GUID);
		return save;
	}

	/**
	 * For a config whose lastKnownVersion is at or below the fixed threshold, the model's own
	 * computer wins and the guid is reset to its guid. Otherwise the model must contain a computer
	 * for the current guid that is marked self; if it doesn't, the model is discarded through
	 * deauthorize, and a stack trace is logged only when the model had been authorized. A missing
	 * lastKnownVersion takes the second path.
	 */
	private void loadModelCheckGuidAgainstModel() {
		final Long lastKnownVersion = this.config.servicePeer.lastKnownVersion.getValue();
		final boolean upgradeFromM20 = lastKnownVersion != null && lastKnownVersion <= 1231130849047L;
		if (upgradeFromM20) {
			// Upgrading from M20: take the guid from the model's own computer.
			final Computer myComputer = this.model.getSocial().getMyComputer();
			// Compares the two guids as long values.
			final boolean guidMismatch = myComputer != null && myComputer.getGuid() != getGuid();
			if (guidMismatch) {
				log.warning(String.format("RESET GUID - model=%d, identity=%d, lastKnownVersion=%d", myComputer.getGuid(), getGuid(), lastKnownVersion));
				this.guid.reset(myComputer.getGuid());
			} else {
				log.info("Model valid for GUID " + this.guid);
			}
			return;
		}
		// Got lost guid/model no longer valid
		final Computer myComputer = this.model.getSocial().getComputer(getGuid());
		if (myComputer == null || !myComputer.isSelf()) {
			if (getModel().isAuthorized()) {
				final DebugException e = new DebugException("INVALID MODEL! My computer not found for guid=" + getGuid());
				log.log(Level.WARNING, e.toString(), e);
			}
			deauthorize("Invalid model! My computer not found for guid=" + getGuid());
		} else {
			log.info("Model valid for GUID " + this.guid);
		}
	}

	/**
	 * @return The Crash Plan Central machine or null if we aren't authorized or have never authorized.
	 */
	public Computer getCPC() {
		// The model's CPC entry, with no fallback to the configured authority.
		final Computer cpc = this.model.getSocial().getCPC();
		return cpc;
	}

	/**
	 * Builds the logging setup in layers: the defaults, then the configured custom file, and in
	 * the dev environment a test file that replaces both when it exists. The merged properties are
	 * then fed to LogManager, which resets the logging configuration, so the service file handler
	 * and the CPC handlers are added only after that.
	 */
	private void readLoggingConfiguration() throws IOException {

		final Properties logProps = new Properties();

		// this is what it would be without any customizations.
		PropertiesUtil.load(DEFAULT_LOG_PROPERTIES_FILENAME, logProps);

		// load the custom properties
		PropertiesUtil.load(this.config.logPropertiesFile.getValue(), logProps, false);

		// in dev, my.log.properties replaces the merged properties
		if (SystemProperties.isDevEnv()) {
			final boolean exists = new File("conf/test/my.log.properties").exists();
			if (exists) {
				logProps.clear();
				PropertiesUtil.load("conf/test/my.log.properties", logProps);
			}
		}

		// directly configure the log with the merged properties
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// readConfiguration takes a stream, so the merged properties make a round trip through
		// bytes.
		logProps.store(out, null);
		final BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(out.toByteArray()));
		LogManager.getLogManager().readConfiguration(in); // configure the log manager using the merged properties

		// add the service log handler
		final FileHandlerParams appLog = this.config.serviceLog.getValue();
		if (appLog != null) {
			String pattern = appLog.getPattern();
			// if the pattern isn't set in the config then set it to the correct pattern
			if (!hasValue(pattern)) {
				pattern = logProps.getProperty("java.util.logging.FileHandler.pattern");
			}
			if (hasValue(pattern)) {
				// Stored as an absolute path; sendLogCopy derives the log folder from this
				// pattern.
				this.config.serviceLog.setPattern(new File(pattern).getAbsolutePath());
				FileUtility.ensurePath(pattern);
			}
			// must use the constructor that throws an exception so we know something went wrong
			final FileHandler fileHandler = new FileHandler(this.config.serviceLog.getPattern(), appLog.getLimit(), appLog.getCount(), appLog.isAppend());
			fileHandler.setFormatter(new CPLogFormat(getAppBaseName()));
			fileHandler.setLevel(appLog.getLevel());
			Logger.getLogger("").addHandler(fileHandler);
		}

		// add the CPC log handlers
		final long errorInterval = this.config.serviceErrorInterval.getValue();
		// The root logger gets a CPC handler at WARNING with the flag set, and the ad logger gets
		// one at INFO with it cleared; both share the configured error interval.
		Logger.getLogger("").addHandler(new CPCLogHandler(this, Level.WARNING, true, errorInterval));
		Logger.getLogger("com.ixlatra.desktop.ads.Ad").addHandler(new CPCLogHandler(this, Level.INFO, false, errorInterval));

		// make the history log pattern absolute and ensure its directory exists
		final FileHandlerParams historyLog = this.config.historyLog.getValue();
		if (historyLog != null && hasValue(historyLog.getPattern())) {
			// checkHistoryLogLocale later resolves the files to delete from this absolute pattern.
			this.config.historyLog.setPattern(new File(historyLog.getPattern()).getAbsolutePath());
			FileUtility.ensurePath(historyLog.getPattern());
		}
	}

	/**
	 * Gracefully shuts down the service layers.
	 */
	public void cleanup() {

		SystemOut.info(CPService.class, "cleanup", "Stopping service...");

		if (this.model != null) {
			this.model.close();
			if (!cleanAndExit) {
				this.model.save();
			}
		}

		if (this.ui != null) {
			this.ui.stop();
		}

		if (this.peer != null) {
			this.peer.stop();
		}

		if (this.backup != null) {
			this.backup.tearDown();
		}

		if (this.downloadMgr != null) {
			this.downloadMgr.stop();
		}

		PeerFactory.getInstance().stop();

		ProxyAutoConfigService.stop();

		SystemWatcher.stop();

		SystemOut.info(CPService.class, "cleanup", "Service stopped");
	}

	/**
	 * @return Returns the ui.
	 */
	public UIController getUI() {
		return this.ui;
	}

	/**
	 * @return Returns the backup manager.
	 */
	public TargetBackupManager getBackup() {
		// Returns the same BackupController object as getBackupController, typed as
		// TargetBackupManager.
		return this.backup;
	}

	/**
	 * @return Returns the backup.
	 */
	public BackupController getBackupController() {
		return this.backup;
	}

	/**
	 * @return Returns the peer controller.
	 */
	public PeerController getPeer() {
		return this.peer;
	}

	/**
	 * @return Returns the config.
	 */
	public ServiceConfig getConfig() {
		return this.config;
	}

	/**
	 * @return Returns the model.
	 */
	public ServiceModel getModel() {
		return this.model;
	}

	/**
	 * @return Returns an instance of Computer for this machine.
	 */
	public Computer getMyComputer() {
		// Returns null when the model has no computer for the current guid.
		final Computer c = getModel().getSocial().getComputer(this.guid.getGuid());
		return c;
	}

	/**
	 * @return the user owning this computer, or null if this computer isn't in the model
	 */
	public User getMyUser() {
		final SocialNetworkModel social = this.model.getSocial();
		final Computer c = social.getComputer(this.guid.getGuid());
		if (c != null) {
			final User u = social.getUser(c.getUserId());
			return u;
		}
		return null;
	}

	protected void showUsage() {
		System.out.println("Usage: java " + getClass() + " <properties config file>");
	}

	public static void main(final String[] args) {

		final String tmpdirname = System.getProperty("java.io.tmpdir");
		// Each failed temp-directory check exits with status 1 before any service object is
		// created.
		if (tmpdirname == null) {
			SystemOut.info(CPService.class, "init", "No JVM temp directory configured!");
			System.exit(1);
		}
		final File tmpdir = new File(tmpdirname);
		if (!tmpdir.exists()) {
			SystemOut.info(CPService.class, "init", "JVM temp directory " + tmpdirname + " does not exist!");
			System.exit(1);
		}
		if (!tmpdir.isDirectory()) {
			SystemOut.info(CPService.class, "init", "JVM temp directory " + tmpdirname + " is not a directory!");
			System.exit(1);
		}
		if (!tmpdir.canWrite()) {
			SystemOut.info(CPService.class, "init", "JVM temp directory " + tmpdirname + " exists but we can't write to it!");
			System.exit(1);
		}

		// Cache successful DNS lookups for a limited time.
		System.setProperty("networkaddress.cache.ttl", "300"); // 5 minutes

		System.setProperty("file.encoding", "UTF-8");

		SystemOut.info(CPService.class, "main", "*************************************************************");
		SystemOut.info(CPService.class, "main", "*************************************************************");
		SystemOut.info(CPService.class, "main", "STARTED " + getAppBaseName() + "Service");
		SystemOut.info(CPService.class, "main", "CPVERSION = " + CPVersion.asString());
		SystemOut.info(CPService.class, "main", "LOCALE = " + Locale.getDefault().getDisplayName(Locale.ENGLISH));
		SystemOut.info(CPService.class, "main", "ARGS = " + ArrayUtils.toString(args));
		SystemOut.info(CPService.class, "main", "*************************************************************");

		// Called before the service is created so that later XML use in start goes through the
		// internal factory.
		XmlTool.useInternalDocumentBuilderFactory();

		service = new CPService(); // exit() needs this handle
		service.start(args);

		// main() should wait till the service is shutdown
		if (!stopped) {
			// A stop() during start may already have notified with no waiter, so the wait is
			// skipped when stopped is already set.
			synchronized (MAIN_MONITOR) {
				try {
					MAIN_MONITOR.wait();
				} catch (final InterruptedException e) {
					log.info("  Interrupted");
					// Clears the interrupt flag so that main returns normally.
					Thread.interrupted();
				}
			}
		} else {
			SystemOut.info(CPService.class, "main", "Already stopped, don't wait.");
		}

		SystemOut.fine(CPService.class, "main", "Exiting main()...");
	}

	public static void stop() {
		// Set before exit so that start and main see the stop even if exit runs on another thread.
		stopped = true;
		exit(false);
	}

	/**
	 * Marks the service as cleaning so cleanup() doesn't save the model.
	 */
	public static void cleaning() {
		cleanAndExit = true;
	}

	/**
	 * Writes the history 'stopped' line first. Elsewhere than Windows, System.exit fires the
	 * shutdown hook registered in start. On Windows it starts the daemon halt thread, runs cleanup
	 * on the calling thread and then wakes main; because that thread is a daemon, the JVM can end
	 * before 8 seconds once no other non-daemon thread remains.
	 */
	public static void exit(final boolean printStack) {
		if (printStack) {
			ThreadUtils.logThreadsAndStackTraces(); // This is so we can possibly debug deadlock problems.
		}
		HistoryLogger.info(CPService.class.getSimpleName() + ".stopped");
		SystemOut.info(CPService.class, "exit", "*****  STOPPING  *****");

		// On Windows the JVM is halted after 8 seconds in case the clean shutdown hangs.
		if (!SystemProperties.isOs(Os.Windows)) {
			SystemOut.fine(CPService.class, "exit", "Calling System.exit(0)");
			System.exit(0);
		} else {
			// For windows
			// schedule a brutal shutdown in 8 seconds.
			new WindowsShutdownThread().start();
			service.cleanup();
			synchronized (MAIN_MONITOR) {
				SystemOut.fine(CPService.class, "exit", "Notify main of shutdown.");
				MAIN_MONITOR.notifyAll();
			}
		}
	}

	/**
	 * Launches the platform restart script from the bin folder without waiting for it, and doesn't
	 * stop this service itself. On Windows the output goes to restart_<millis>.log in bin. An
	 * unsupported platform throws, and that is caught and logged as SEVERE like any other failure.
	 */
	public void restart() {
		try {
			final String path = "bin";
			if (SystemProperties.isOs(Os.Windows)) {
				String cmd = "cmd /c start /b restart.bat > restart_" + System.currentTimeMillis() + ".log";
				log.info("RESTART COMMAND = " + cmd);
				// call restart.bat
				final com.jniwrapper.win32.process.Process p = ProcessUtil.execute(cmd, false, path);
				p.close();
				log.info("After executing restart command");
			} else {
				final File dir = new File(path);
				final String script;
				if (SystemProperties.isOs(Os.Macintosh)) {
					script = "restart.sh";
				} else if (SystemProperties.isOs(Os.Linux)) {
					script = "restartLinux.sh";
				} else if (SystemProperties.isOs(Os.Solaris)) {
					script = "restart_solaris.sh";
				} else {
					throw new DebugRuntimeException("UNSUPPORTED OS!");
				}
				// The script is run through its absolute path, with bin as its working directory.
				final String cmd = FileUtility.fixSeparators(dir.getAbsolutePath()) + "/" + script;
				log.info("Issuing restart command " + cmd);
				final ProcessBuilder pb = new ProcessBuilder(cmd);
				pb.directory(dir.getAbsoluteFile());
				pb.start();
			}
		} catch (final Throwable e) {
			log.log(Level.SEVERE, "Exception trying to run restart command!", e);
		}
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Calls getMyComputer, so it needs the model and guid to be loaded.
		final StringBuffer buffer = new StringBuffer();
		buffer.append(getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
		buffer.append("myComputer=").append(getMyComputer());
		if (this.startArgs == null) {
			buffer.append(", startArgs=").append("null");
		} else {
			buffer.append(", startArgs=").append(Arrays.asList(this.startArgs).toString());
		}
		buffer.append(", peer=").append(this.peer);
		buffer.append(", backup=").append(this.backup);
		buffer.append(", ui=").append(this.ui);
		buffer.append(", config=").append(this.config);
		buffer.append(" ]");
		return buffer.toString();
	}

	public Computer getComputer(final long id) {
		return getModel().getSocial().getComputer(id);
	}

	public User getUser(final int userId) {
		return getModel().getSocial().getUser(userId);
	}

	public String getAppCode() {
		return APP_CODE;
	}

	public void deauthorize(final String reason) {
		// Not a login, so a deauthorize after start-up sends the computer license to the UI.
		deauthorize(reason, false);
	}

	/**
	 * Stopping backup, removing model/files/keys and then restarting backup.
	 */
	private void deauthorize(final String reason, final boolean loggingIn) {
		try {
			if (getModel().isAuthenticated()) {
				log.log(Level.WARNING, "DEAUTHORIZE - " + reason + ", loggingIn=" + loggingIn);
			}

			// Grab the last authorized time before we remove the model.
			final long lastAuth = getModel().getAppState().getLastAuthorizedTime();

			// Stop it all.
			if (this.backup != null && this.backup.isSetUp()) {
				this.backup.tearDown();
			}
			if (this.peer != null) {
				this.peer.deauthorize();
			}

			deleteFile(this.config.getServiceModelLocation());

			// Remove the model and reset the passwords
			deleteFile(this.config.getLoginKeyLocation());
			deleteFile(this.config.getProvidedSecurityKeyLocation());
			deleteFile(this.config.getFileCopierLocation());

			// Delete the cache dir
			final File cacheDir = new File(this.config.serviceBackup.backup.cachePath.getValue());
			final boolean cachedDeleted = FileUtility.deleteAll(cacheDir, true, false);
			if (cachedDeleted) {
				log.info("CACHE DELETED cacheDir=" + cacheDir);
				System.out.println("CACHE DELETED cacheDir=" + cacheDir);
			}

			// Retain the selected userhome path
			final String userhome = this.config.userHome.getValue();
			// A failed reload is only logged, and deauthorize goes on with whatever config is in
			// place.
			try {
				this.config.delete();
				loadConfig();
				// the PAC service follows the settings just loaded
				ProxyAutoConfigService.stop();
				ProxyAutoConfigService.start(this.config, new CPNative());
			} catch (final Exception e) {
				final DebugException d = new DebugException("Exception reloading config " + e, e);
				log.log(Level.WARNING, d.getMessage(), d);
			}

			if (hasValue(userhome)) {
				// storeUserHome does nothing if the reloaded config already got a userHome from
				// the arguments or environment; the config is saved in either case.
				if (storeUserHome(userhome)) {
					log.info("Deauth: Retained userhome=" + userhome);
				}
				this.config.save(); // save the userhome
			}

			// need to use the new config for this to ensure correct location
			configureStartMenu(this.config.systrayOnStartup.getValue());
			// Create an empty shell of a model
			this.model = null;
			loadModel();
			// Restore previous authorized time so we know when the last real authorization occurred.
			getModel().getAppState().setLastAuthorizedTime(lastAuth);

			this.model.getSocial().notifyObservers();
			this.model.save(); // save the new model

			if (!this.starting) {
				// Once starting completes, reconfigure the UI
				if (this.ui != null) {
					this.ui.addObservers();
				}
				// When loggingIn is true, the license isn't sent to the UI here.
				if (this.ui != null && !loggingIn) {
					this.ui.sendComputerLicense(false);
				}

				// New peer controllers
				initPeerControllers();

				if (this.backup != null && this.model.isAuthorized()) {
					this.backup.setUp();
				}

				// A peer start failure is logged and doesn't end deauthorize.
				if (this.peer != null) {
					try {
						this.peer.start();
					} catch (final PeerException e) {
						final DebugException d = new DebugException("Exception restarting peer layer! " + e, e);
						log.log(Level.WARNING, d.getMessage(), d);
					}
				}
			}
		} finally {
			writeAppLog();
		}
	}

	/**
	 * Expects the user to be in the model and a login key either passed in or already saved. It
	 * picks the key type, may import a provided key file, saves the identity with the user's name
	 * and organisation, gives backup the resulting private key, then applies the license through
	 * changeLicense and notifies social observers.
	 */
	public void authorize(final int myUserId, final CPLicense lic, final PrivateKey loginKey, PrivateKey privateKey, final PublicKey publicKey,
			final String password, final boolean userManuallyEnteredPassword) {
		log.entering("BackupService", "authorize", new Object[] { "myUserId=" + myUserId, lic, publicKey, userManuallyEnteredPassword });
		log.info("AUTHORIZE with CPC - " + lic);

		// The user was already added to the model
		final User myUser = getModel().getSocial().getUser(myUserId);
		assert myUser != null : "Should have already added the user to the model.";

		assert loginKey != null || getModel().getLoginKey() != null : "We must have a login key before we authorize.";
		// Save the login key
		if (loginKey != null) {
			this.model.saveLoginKey(loginKey);
		}

		// Configure keys
		SecurityKeyType securityKeyType = SecurityKeyType.AccountPassword;
		// Both keys null gives CustomKey, a public key without a private key gives
		// PrivatePassword, and any other combination keeps AccountPassword.
		if (privateKey == null && publicKey != null) {
			securityKeyType = SecurityKeyType.PrivatePassword;
		} else if (privateKey == null && publicKey == null) {
			securityKeyType = SecurityKeyType.CustomKey;
		}
		// We may need to import the security key
		final boolean proClient = this.config.channelPartner.getValue();
		final boolean custom = securityKeyType.equals(SecurityKeyType.CustomKey);
		// The import runs only for a channel-partner client using CustomKey whose identity has no
		// private key yet.
		if (proClient && !this.guid.isPrivateKey() && custom) {
			final String filename = this.config.getProvidedSecurityKeyLocation();
			final File securityKeyFile = new File(filename);
			if (securityKeyFile.exists()) {
				boolean read = false;
				log.info("IMPORT custom security key from " + filename);
				try {
					final byte[] bytes = FileUtility.readBytes(filename);
					if (bytes != null && bytes.length > 0) {
						final String key = new String(bytes);
						// A file whose trimmed text is 'generate' (any case) asks for a new
						// private key; any other non-empty text is used as the key itself.
						if (key.trim().equalsIgnoreCase(GENERATE)) {
							privateKey = new PrivateKey(); // triggers regenerate
						} else {
							privateKey = new PrivateKey(key);
						}
						read = true;
						deleteFile(securityKeyFile); // remove this once we've used it.
						log.info("  Security key imported");
					}
				} catch (final FileNotFoundException e) {
					log.fine("Unable to read import_key, no file found. " + filename);
				} catch (final Throwable e) {
					log.log(Level.WARNING, "Unable to read local security key file, " + e.getMessage());
				}
				// An empty file, a read error or a failure to parse the key all leave read false;
				// the file stays in place unless the key was read.
				if (!read) {
					log.log(Level.WARNING, "Unable to import custom security key file from " + filename);
				}
			}
		}
		final User user = getMyUser();
		// getMyUser looks up the computer for the current guid, so that computer must already be
		// in the social model.
		this.guid.save(user.getUsername(), user.getOrgName(), securityKeyType, privateKey, publicKey);
		this.guid.log();

		// Uses the identity's private key after save, which may be the one generated or imported
		// above.
		getBackupController().setPrivateKey(this.guid.getPrivateKey(), false);

		// Finally update the license and then notify observers of the added social network
		changeLicense(lic, password, userManuallyEnteredPassword);

		// Need to notify observers of the new computer so things build up correctly.
		getModel().getSocial().notifyObservers();
	}

	private void deleteFile(final String filename) {
		deleteFile(new File(filename));
	}

	/**
	 * An exception or a false result from deleteAll both count as a failure and are logged as a
	 * warning.
	 */
	private void deleteFile(final File file) {
		boolean deleted = false;
		try {
			deleted = FileUtility.deleteAll(file);
		} catch (final Exception e) {
			log.log(Level.WARNING, "" + e.getMessage(), e);
		}
		if (deleted) {
			log.info("DELETED file=" + file);
			System.out.println("DELETED file=" + file);
		} else {
			log.warning("FAILED to delete file=" + file);
			System.out.println("FAILED to delete file=" + file);
		}
	}

	/**
	 * Updates the stored auto-login hash, then the model's license and password, then sets up
	 * backup or tells it the license changed, and finally tells the UI whether the config hash was
	 * updated. Manual entry saves only locally, while the other branch goes through saveConfig,
	 * which also asks the CPC to store the config.
	 */
	public void changeLicense(final CPLicense lic, final String password, final boolean userManuallyEnteredPassword) {
		log.entering("CPService", "changeLicense", lic);
		boolean updatedConfigPassword = false;
		final ServiceUIConfig uiConfig = this.config.serviceUI;
		if (userManuallyEnteredPassword) {
			// Example: autoLogin on, stored hash 'abc', new value 'xyz': the stored hash becomes
			// 'xyz' and the UI is told the config password changed.
			if (uiConfig.autoLogin.getValue() && !LangUtils.equals(password, uiConfig.autoLoginPasswordHash.getValue())) {
				uiConfig.autoLoginPasswordHash.setValue(password);
				getConfig().save();
				updatedConfigPassword = true;
			}
		} else {
			final boolean autoLogin = validateAutoLogin();
			// Update the autoLogin hash in the config if the password changed.
			if (autoLogin && !LangUtils.equals(password, uiConfig.autoLoginPasswordHash.getValue())) {
				uiConfig.autoLoginPasswordHash.setValue(password);
				saveConfig();
				updatedConfigPassword = true;
			}
		}
		// The auto login check above must run before the model gets the new password.
		getModel().setLicense(lic, false);
		getModel().setPassword(password);
		getModel().save();
		// A service that wasn't authorized at start has no backup set up yet, so this is where
		// setUp first runs.
		if (!this.backup.isSetUp()) {
			this.backup.setUp();
		} else {
			this.backup.licenseChanged();
		}
		getModel().save(); // jic

		getUI().sendComputerLicense(updatedConfigPassword);
	}

	/**
	 * Returns true only when autoLogin is on, a hash is stored and it matches the model's current
	 * password.
	 */
	private boolean validateAutoLogin() {
		boolean autoLogin = getConfig().serviceUI.autoLogin.getValue();
		if (autoLogin) {
			final String autoLoginPasswordHash = getConfig().serviceUI.autoLoginPasswordHash.getValue();
			if (hasValue(autoLoginPasswordHash)) {
				final boolean match = getModel().isPasswordMatch(autoLoginPasswordHash);
				return match;
			}
		}
		return false;
	}

	public void runCommand(final String flat) {
		this.command.runAll(flat);
	}

	/**
	 * This is only for windows.
	 * 
	 * @param includeCPT whether the tray shortcut should be in the startup folder
	 */
	public void configureStartMenu(final boolean includeCPT) {
		// Requires the native libraries
		if (!this.librariesLoaded) {
			return;
		}

		try {
			if (SystemProperties.isOs(Os.Windows)) {
				final String startUpFilename = RegistryEditor.getLocalMachine().getValue("Software/Microsoft/Windows/CurrentVersion/Explorer/Shell Folders",
						"Common Startup");
				if (log.isLoggable(Level.FINER)) {
					log.finer("startUpFilename=" + startUpFilename);
				}
				final File destShortcutFile = new File(startUpFilename + "/" + CPD_SHORTCUT);
				if (includeCPT) {
					if (!destShortcutFile.exists()) {
						try {
							final String srcShortcutFilename = "conf/" + CPD_SHORTCUT;
							log.info("Copy '" + srcShortcutFilename + "' to '" + destShortcutFile + "'");
							final File srcShortcutFile = new File(srcShortcutFilename);
							if (!srcShortcutFile.exists() || !srcShortcutFile.canRead()) {
								log.log(Level.WARNING, "Unable to create shortcut, missing source shortcut. " + srcShortcutFilename);
							} else {
								FileUtility.copyFile(srcShortcutFile, destShortcutFile);
							}
						} catch (final IOException e) {
							log.log(Level.WARNING, "Unable to create shortcut in Start Menu. " + e.getMessage(), e);
						}
					}
				} else {
					if (destShortcutFile.exists()) {
						final boolean deleted = destShortcutFile.delete();
						if (deleted) {
							log.info("Deleted '" + destShortcutFile + "'.");
						} else {
							log.log(Level.WARNING, "Unable to delete shortcut from Start Menu. Delete failed.");
						}
					}
				}
			} else {
				log.log(Level.FINER, "NOT IMPLEMENTED - configure show or hide CPT");
			}
		} catch (final Throwable e) {
			log.log(Level.SEVERE, "Exception configuring start menu! " + e, e);
		}
	}

	/**
	 * Send a log file so the server can go fish it out.
	 * 
	 * @param logName
	 */
	public boolean sendLogCopy(final String logName) {
		final PeerController pc = getPeer();
		pc.connectCPC(true); // so lets give it a shot by forcing connect.
		final RemotePeer cpc = pc.getCPC();
		if (cpc == null) {
			log.warning("Unable to send log file, CPC peer doesn't exist yet. Likely because we are deauthorized.");
			return false;
		}

		final CPCLogCopier copier = new CPCLogCopier();

		// Figure out the full log name
		final String serviceLog = getConfig().serviceLog.getPattern();
		final String parent = new File(serviceLog).getParent();
		final File logDir = new File(parent + "/");
		File logFile = new File(parent + "/" + logName);
		if (!logFile.exists()) {
			// past logs are log.0 - log.X, so that's the best we can do...
			logFile = new File(parent + "/" + logName + ".0");
		}
		// A name such as '../conf/x' resolves outside the log folder after canonicalisation and is
		// rejected.
		if (!isInDirectory(logDir, logFile)) {
			log.warning("Log file is not in the log directory " + logName);
			return false;
		}
		if (logFile.exists()) {
			return copier.sendCopy(cpc, logFile);
		} else {
			log.info("Log file doesn't exist " + logName);
		}
		return false;
	}

	/**
	 * The trailing separator keeps /var/logs2/a from matching /var/logs. An IOException during
	 * canonicalisation counts as not inside.
	 */
	private static boolean isInDirectory(final File dir, final File file) {
		try {
			final String base = dir.getCanonicalPath();
			final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return file.getCanonicalPath().startsWith(prefix);
		} catch (final IOException e) {
			return false;
		}
	}

	/**
	 * Start downloading the patches.
	 */
	public void downloadPatches(final Collection<CPCVersionResponseMessage2.PatchFile> patchFiles) {
		getModel().getAlerts().addReplace(new DownloadingPatchAlert());
		getModel().getAlerts().remove(PatchFailedAlert.GUID);
		getModel().save();
		getModel().getAlerts().notifyObservers();
		this.downloadMgr.start(patchFiles);
	}

	/**
	 * @see com.ixlatra.service.upgrade.DownloadManager.IDownloadHandler#getDownloadHost()
	 * @return The authorized CPC address or the configured AuthorityLocation address
	 */
	public String getDownloadHost() {
		String downloadHost = null;
		final Computer cpc = getCPC(); // if not authorized cpc will be null
		if (cpc != null && this.getModel().isAuthorized()) {
			final RemotePeer cpcPeer = getPeer().getCPC();
			Session session = null;
			// The session is assigned inside the condition, so it is non-null within the branch.
			if (cpcPeer != null && cpcPeer.isConnected() && (session = cpcPeer.getSession()) != null) {
				final ILocation remoteLocation = session.getRemoteLocation();
				downloadHost = remoteLocation.getAddress();
				log.info("Connected to authority. Using remote location address - downloadHost=" + downloadHost);
			} else {
				downloadHost = cpc.getAddress();
				log.info("Not connected to authority. Using primary address - downloadHost=" + downloadHost);
			}
		}
		if (downloadHost == null) {
			final AuthorityLocation loc = getConfig().servicePeer.authority.getValue();
			downloadHost = loc != null ? loc.getAddress() : null;
			log.info("Using authority from config - downloadHost=" + downloadHost);
		}
		return downloadHost;
	}

	/**
	 * @return the guid for this service
	 */
	public long getGuid() {
		return this.guid.getGuid();
	}

	public ComputerUniqueId getComputerUniqueId() {
		return this.guid;
	}

	/**
	 * Patches were successfully downloaded. If a patch must be run the service is stopped.
	 */
	public void filesDownloaded() {
		// Both alerts are cleared; the model is saved and observers notified only if one of them
		// was present.
		final boolean removed = getModel().getAlerts().remove(DownloadingPatchAlert.GUID);
		final boolean removedFail = getModel().getAlerts().remove(PatchFailedAlert.GUID);
		if (removed || removedFail) {
			getModel().save();
			getModel().getAlerts().notifyObservers();
		}
		// stop() ends the JVM, so nothing after this runs when a patch is due.
		if (PatchManager.run(this, false)) {
			log.info("Stopping to run a patch.");
			stop();
		}
	}

	/**
	 * Patches failed to download; show the failure alert.
	 */
	public void downloadFailed() {
		getModel().getAlerts().remove(DownloadingPatchAlert.GUID);
		getModel().getAlerts().addReplace(new PatchFailedAlert());
		getModel().save();
		getModel().getAlerts().notifyObservers();
	}

	/**
	 * Restart the download by reconnecting to the CPC.
	 */
	public void restartDownload() {
		reconnectAuthority();
	}

	/**
	 * Does nothing without a CPC. Otherwise it clears any failure alert, drops the current
	 * connection, waits 500 ms, connects again through the peer group with both the private and
	 * public locations, and forces the CPC connection.
	 */
	public void reconnectAuthority() {
		final Computer cpc = getCPC(); // if not authorized cpc will be null
		if (cpc != null) {
			// Just remove it if there
			final boolean removed = getModel().getAlerts().remove(PatchFailedAlert.GUID);
			if (removed) {
				getModel().save();
				getModel().getAlerts().notifyObservers();
			}
			final long guid = cpc.getGuid();
			// Disconnect and wait a moment to clear the old connection.
			getPeer().disconnect(guid);
			ThreadUtils.delay(500L);
			// setup a fresh connection to the CPC
			final PeerLocation location = cpc.getLocation();
			final ILocation publicLocation = cpc.getPublicLocation();
			getPeer().getPeer().getPeerGroup().connectPeer(location, publicLocation);
			getPeer().connectCPC(true);
		}
	}

	public void setupNewIdentity(final Long guid, final boolean loggingIn) {
		// set the computer unique id by reseting
		this.guid.reset(guid);
		log.info("CHANGE COMPUTER IDENTITY to " + this.guid + ", loggingIn=" + loggingIn);
		deauthorize("setupNewIdentity", loggingIn);
	}

	public boolean isUpgrading() {
		final AlertModel alerts = this.model.getAlerts();
		// true while either the downloading alert or the applying-patch alert is in the model.
		final boolean upgrading = alerts.get(DownloadingPatchAlert.GUID) != null || alerts.get(ApplyingPatchAlert.GUID) != null;
		return upgrading;
	}

	/**
	 * Fills in a missing config authority from the model's CPC address and public address and
	 * saves right away; with no CPC address in the model, the config is left unchanged.
	 */
	private void checkAuthority() {
		final AuthorityLocation authority = this.config.servicePeer.authority.getValue();
		if (authority == null || !hasValue(authority.getAddress())) {
			final Computer cpc = getCPC();
			if (cpc != null && hasValue(cpc.getAddress())) {
				// Restore the missing authority from the model's CPC.
				final AuthorityLocation newAuthority = AuthorityLocation.copy(authority);
				newAuthority.setAddress(cpc.getFullAddress());
				newAuthority.setSecondaryAddress(cpc.getPublicAddress());
				log.warning("MISSING authority in config, saving from model! " + newAuthority);
				this.config.servicePeer.authority.setValue(newAuthority);
				this.config.save();
			}
		}
	}

	/**
	 * @return the time this service instance was created
	 */
	public long getStartTimeInMillis() {
		return this.startTimeInMillis;
	}

	/*
	 * Halts the JVM after 8 seconds
	 */
	private static class WindowsShutdownThread extends Thread {

		public WindowsShutdownThread() {
			super("WindowsShutdownThread");
			super.setDaemon(true);
		}

		@Override
		public void run() {
			super.run();
			synchronized (this) {
				try {
					wait(8000);
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
			}
			SystemOut.fine(getClass(), "run", "WindowsShutdownThread...calling halt.");
			Runtime.getRuntime().halt(0);
		}
	}

	/**
	 * SystemWatcher runs this check with the delay below. If the default config file is gone, the
	 * service is stopped and false is returned.
	 */
	public class FilesRemovedSystemCheck implements ISystemCheck {

		public long getDelay() {
			// 5 * 60 * 1000 = 300000 ms between checks.
			return 5 * 60 * 1000; // 5 minutes
		}

		public boolean performCheck() {
			final File defaultConfigFile = getConfig().getDefaultConfig();
			if (!defaultConfigFile.exists()) {
				final String msg = "Default config file has been removed!! Stopping CPService";
				log.log(Level.SEVERE, msg, new DebugException(msg));
				CPService.stop();
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * If the user wants to backup to us.
	 */
	public boolean isListenForBackup() {
		return this.config.servicePeer.listenForBackup.getValue();
	}

	public PeerLocation getListenLocation() {
		final ILocation loc = this.config.getLocation();
		// Pairs this computer's guid with the configured listen location.
		final PeerLocation peerLoc = new PeerLocation(getGuid(), loc);
		return peerLoc;
	}

	/**
	 * Save config and ask CPC to re-read it from us. The assumption is that the config is changed then this call is made.
	 */
	public void saveConfig() {
		getConfig().save(true);
		getPeer().sendCPCStoreConfig();
		writeAppLog();
	}

	/**
	 * Label for the product, read from the appBaseName system property; defaults to CrashPlan.
	 */
	public static String getAppBaseName() {
		if (appBaseName == null) {
			appBaseName = SystemProperties.getOptional("appBaseName", "CrashPlan");
		}
		return appBaseName;
	}

	public static String getSupportEmail() {
		// The whole address is lowercased, including the base name.
		return ("support@" + getAppBaseName() + ".com").toLowerCase();
	}

	public void addComputerProperties(final Properties props) {
		// Each system property is added only when present; the time zone id is always added.
		addProperty(props, "os.name");
		addProperty(props, "os.version");
		addProperty(props, "os.arch");
		addProperty(props, "java.version");
		props.setProperty("timezone", "" + TimeZone.getDefault().getID());
	}

	private void addProperty(final Properties props, final String name) {
		final String value = SystemProperties.getOptional(name);
		if (value != null) {
			props.setProperty(name, value);
		}
	}

	/**
	 * Sent over by the CPC. Update the model to match, then clean up the configs and update the alerts.
	 * <p>
	 * Note: The reset=true param will indiscriminately clear all existing objects and replace the entire hash with the
	 * values passed in. If the reset=false the input values are 'merged' with the model by content.
	 * 
	 * @param myUserId
	 * @param users
	 * @param computers
	 * @param targetComputerUsages
	 * @param reset
	 * @param notifySocial
	 */
	public void updateSocialNetwork(final int myUserId, final Collection<User> users, final Collection<Computer> computers,
			final Collection<TargetComputerUsage> targetComputerUsages, final boolean reset, final boolean notifySocial) {

		final AlertModel alerts = getModel().getAlerts();
		boolean alertsChanged = false;
		boolean configChanged = false;

		final Computer cpc = getCPC();
		// Only the first CPC computer in the message is examined.
		for (final Computer c : computers) {
			if (!c.isCpc()) {
				continue;
			}
			// The existing addresses come from the model's CPC before the update.
			final String existingPrimaryAddress = cpc.getFullAddress();
			final String existingSecondaryAddress = cpc.getPublicAddress();

			final Location primaryAddress = Location.getValidLocation(c.getFullAddress());
			// An invalid address can't be used to connect, so keep the existing ones in that case
			if (primaryAddress != null) {
				final Location secondaryAddress = Location.getValidLocation(c.getPublicAddress());
				log.info("Using authority provided addresses. primaryAddress=" + primaryAddress
						+ (secondaryAddress == null ? "" : ", secondaryAddress=" + secondaryAddress));

				if (getConfig().channelPartner.getValue()) {
					if (!LangUtils.equals(existingPrimaryAddress, primaryAddress.getFullAddress())
							|| (!LangUtils.equals(existingSecondaryAddress, secondaryAddress != null ? secondaryAddress.getFullAddress() : null))) {
						log.info("Setting authority addresses from server in config. primaryAddress=" + primaryAddress + ", secondaryAddress="
								+ secondaryAddress + ", existingPrimaryAddress=" + existingPrimaryAddress + ", existingSecondaryAddress="
								+ existingSecondaryAddress);
						final AuthorityLocation auth = getConfig().servicePeer.authority.getValue();
						auth.setAddress(primaryAddress.getFullAddress());
						auth.setSecondaryAddress(secondaryAddress != null ? secondaryAddress.getFullAddress() : null);
						getConfig().servicePeer.authority.setValue(auth);
						saveConfig();
						configChanged = true;
					}
				}
			} else {
				// restore existing addresses in model if not valid
				log.info("Retaining original authority addresses! newPrimaryAddress=" + c.getFullAddress() + ", newSecondaryAddress="
						+ c.getPublicAddress() + ", existingPrimaryAddress: " + existingPrimaryAddress + ", existingPrimaryAddress: "
						+ existingSecondaryAddress);
				c.setAddress(existingPrimaryAddress);
				c.setPublicAddress(existingSecondaryAddress);
			}
			break; // should only be one
		}

		// A full reset drops every friend request alert; the loop at the end adds back those that
		// still apply.
		if (reset) {
			// Remove all friend request alerts
			alertsChanged |= alerts.removeType(FriendSpaceRequestAlert.class);
			alertsChanged |= alerts.removeType(FriendInviteRequestAlert.class);
		}

		// Collect the friends the current model thinks we've invited
		final Set<Integer> invitedFriendsByUserId = new HashSet<Integer>();
		// Taken before the model update so that the accepted-invitation check below compares
		// against the earlier invited state.
		final List<User> localUsers = getModel().getSocial().getUsers();
		for (final User u : localUsers) {
			if (u.getUserId() == myUserId) {
				continue; // don't accept an invite from ourself.
			}
			if (u.isInvited()) {
				invitedFriendsByUserId.add(u.getUserId());
			}
		}

		// Update the model
		getModel().getSocial().update(users, computers, targetComputerUsages, reset);
		// The model is saved before the config checks below, which read users and computers from
		// the updated model.
		getModel().save();
		getModel().getSocial().log();
		if (notifySocial) {
			getModel().getSocial().notifyObservers();
		}

		// user configs

		final List<IConfigComponent> userConfigs = getConfig().socialNetwork.userConfigs.list();
		// Removes the user configs whose user is no longer in the updated model.
		for (final IConfigComponent userConfigComponent : userConfigs) {
			final UserConfig userConfig = (UserConfig) userConfigComponent;
			final int userId = userConfig.userId.getValue();
			final User user = getModel().getSocial().getUser(userId);
			if (user == null) {
				getConfig().socialNetwork.userConfigs.remove(userConfig);
				configChanged = true;
			}
		}

		// computer configs

		final List<IConfigComponent> computerConfigs = getConfig().socialNetwork.computerConfigs.list();
		// Removes the computer configs whose computer is no longer in the updated model.
		for (final IConfigComponent computerConfigComponent : computerConfigs) {
			final ComputerConfig computerConfig = (ComputerConfig) computerConfigComponent;
			final long guid = computerConfig.guid.getValue();
			final Computer computer = getModel().getSocial().getComputer(guid);
			if (computer == null) {
				getConfig().socialNetwork.computerConfigs.remove(computerConfig);
				configChanged = true;
			}
		}

		// Null out manifestpaths that are isDefault and have no backups
		for (final Computer computer : computers) {
			final ComputerConfig cc = getConfig().socialNetwork.computerConfigs.get(computer.getGuid());
			// If no source AND manifestpath is set AND manifest is default then reset manifest
			if (!computer.isSource() && cc != null && !cc.manifestPath.isLocked() && hasValue(cc.manifestPath.getValue())
					&& cc.manifestPathDefault.getValue()) {
				cc.manifestPath.setValue(null);
				configChanged = true;
			}
		}
		// Null out manifestpaths that are isDefault and have no backups for the users' computers.
		for (final User user : users) {
			// A user's default manifest path is kept if any of that user's computers is a source.
			boolean sourceExists = false;
			final List<Computer> userComputers = getModel().getSocial().getUserComputers(user.getUserId());
			for (final Computer userComputer : userComputers) {
				sourceExists |= userComputer.isSource();
			}
			final UserConfig uc = getConfig().socialNetwork.userConfigs.get(user.getUserId());
			// If no source AND manifestpath is set AND manifest is default then reset manifest
			if (!sourceExists && uc != null && !uc.manifestPath.isLocked() && hasValue(uc.manifestPath.getValue())
					&& uc.manifestPathDefault.getValue()) {
				uc.manifestPath.setValue(null);
				configChanged = true;
			}
		}

		// If the user isn't listening for backup ....
		if (!getConfig().servicePeer.listenForBackup.getValue()) {
			boolean sourceExists = false;
			// ... check if any other computer backs up to us or its user was offered space
			for (final Computer computer : computers) {
				// Example: with listening off, another computer that is a source, or a computer of
				// another user who was offered space, turns listening on and ends the loop.
				sourceExists |= computer.isSource() && !computer.isSelf();
				if (!computer.isOwn()) {
					final User user = getModel().getSocial().getUser(computer.getUserId());
					if (user.isOffered()) {
						sourceExists = true;
					}
				}
				if (sourceExists) {
					break;
				}
			}
			if (sourceExists) {
				// If so, start listening.
				getConfig().servicePeer.listenForBackup.setValue(true);
				configChanged = true;
			}
		}

		// The config may be saved a second time here if the authority branch already saved it.
		if (configChanged) {
			saveConfig();
			// Make sure the UI gets the updated configuration.
			getUI().sendConfigResponse(null);
		}

		// Update the local alerts

		// Check for invite requests and accepted invites from these users.
		for (final User user : users) {
			if (user.getUserId() == myUserId) {
				continue;
			}
			// An invitation counts only when the user is invited and initiated the friendship. The
			// space request alert is shown only when there is no invitation, and each of these two
			// alerts is otherwise removed.
			final boolean invitation = user.getUserId() != myUserId && user.isInvited() && user.isFriendshipInitiator();
			final FriendInviteRequestAlert inviteReqAlert = new FriendInviteRequestAlert(user.getUserId(), user.getDisplayName());
			if (invitation) {
				alertsChanged |= alerts.add(inviteReqAlert);
			} else {
				alertsChanged |= alerts.remove(inviteReqAlert.getGuid());
			}
			final FriendSpaceRequestAlert spaceReqAlert = new FriendSpaceRequestAlert(user.getUserId(), user.getDisplayName());
			if (user.isRequestForSpace() && !invitation) {
				alertsChanged |= alerts.add(spaceReqAlert);
			} else {
				alertsChanged |= alerts.remove(spaceReqAlert.getGuid());
			}
			final FriendInvitationAcceptedAlert acceptedAlert = new FriendInvitationAcceptedAlert(user.getUserId(), user.getDisplayName());
			// The accepted alert is only added, never removed here. Example: user 7, invited
			// before this message and now accepted without being the initiator, gets a
			// FriendInvitationAcceptedAlert.
			if (user.isAccepted() && invitedFriendsByUserId.contains(user.getUserId()) && !user.isFriendshipInitiator()) {
				alertsChanged |= alerts.add(acceptedAlert);
			}
		}
		if (alertsChanged) {
			getModel().save();
			alerts.notifyObservers();
		}
	}

	/**
	 * Add or remove the systray.
	 */
	public void handleEvent(final ServiceConfig.Events.SystrayOnStartupModifiedEvent event) {
		// Reads the current flag rather than the event's contents.
		configureStartMenu(getConfig().systrayOnStartup.getValue());
	}

	/**
	 * Paths relative to the working directory. SRC_DIR is also the literal that copyCustom strips
	 * from absolute paths, and the two destination folders end in '/' because file names are
	 * appended to them directly.
	 */
	public interface Custom {

		String MARK = "~custom";
		String SRC_DIR = ".Custom/";
		String SRC_SKIN_DIR = ".Custom/skin";
		String SRC_LANG_DIR = ".Custom/lang";
		String SKIN_CUSTOM_DIR = "skin/custom/";
		String LANG_CUSTOM_DIR = "lang/custom/";
	}
}
