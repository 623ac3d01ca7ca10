/*
 * Parses text commands for the backup service and acts on them through the backup controller,
 * peer, model, alerts and config. runCommand first passes the command to the base handler, then
 * compares the name, ignoring case, against each keyword in turn. Nothing returns early, so every
 * name is checked against every branch. Arguments arrive as strings and are parsed per command;
 * some parse failures are logged, while others are thrown to the caller. dump writes diagnostic
 * sections chosen by one parameter, and clean tears down backup, deauthorizes, deletes files for a
 * chosen scope and then stops the service.
 */
package com.ixlatra.service;

import com.ixlatra.common.AppCommand;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.command.CommandUsageException;
import com.ixlatra.common.alert.CustomAlert;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.command.AServiceCommand;
import com.ixlatra.service.command.JavaCommand;
import com.ixlatra.service.command.ProxyCommand;
import com.ixlatra.service.peer.Authorizer;
import com.ixlatra.service.upgrade.UpgradeFaker;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupTarget;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.WakeupCode;
import com.renrilin.exception.DebugException;
import com.renrilin.io.FileUtility;
import com.renrilin.lang.ClassPathHacker;
import com.renrilin.net.Network;
import com.renrilin.os.win.vss.VolumeShadowService;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemCommandRunner;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.renrilin.watcher.SystemWatcher;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Overrides the base class's runCommand, dump and clean hooks to add service-specific behaviour on
 * top of the shared commands.
 */
public class ServiceCommand extends AppCommand {
    private static final Logger log = Logger.getLogger(ServiceCommand.class.getName());

    /**
     * The constructor's argument, cast once to CPService so the service-only accessors can be
     * reached; passing any other IBackupApp fails with a ClassCastException during construction.
     */
    private final CPService app;

    public ServiceCommand(IBackupApp app) {
        super(app);
        this.app = (CPService) app;
    }

    @Override
    protected void runCommand(String cmd, String[] args) throws Throwable {
        // Base commands run first, and a name the base class handles still goes through every
        // check below.
        super.runCommand(cmd, args);

        // Acts only with exactly one argument. "sleep 30" sets 30 minutes, while "sleep 0", "sleep
        // -5" and "sleep reset" all reset the check. A non-numeric value is logged and changes
        // nothing.
        if (cmd.equalsIgnoreCase("sleep")) { // sets the next sleep check to sleep, set <minutes>
            if (args.length == 1) {
                if (args[0].equalsIgnoreCase("reset")) {
                    app.getBackupController().getSystemSleepCheck().reset();
                } else { // set in minutes
                    try {
                        int min = Integer.parseInt(args[0]);
                        if (min > 0) {
                            app.getBackupController().getSystemSleepCheck().setSleepMinutes(min);
                        } else {
                            app.getBackupController().getSystemSleepCheck().reset();
                        }
                    } catch (NumberFormatException e) {
                        log.log(Level.WARNING, "Unable to set sleep minutes, " + e.getMessage(), e);
                    }
                }
            }
        }

        // The defaults are no delete check and an immediate scan. Boolean.valueOf is true only for
        // "true" in any case, so "backup.scan yes no" passes false and false.
        if (cmd.equalsIgnoreCase("backup.scan")) { // forces a rescan
            boolean checkForDeletes = false;
            boolean scanNow = true;
            if (args.length >= 1) {
                checkForDeletes = Boolean.valueOf(args[0]);
                if (args.length >= 2) {
                    scanNow = Boolean.valueOf(args[1]);
                }
            }
            app.getBackupController().getBackupPathsManager().rescan(checkForDeletes, scanNow);
        }

        if (cmd.equalsIgnoreCase("backup.flushPending")) { // flushes the scheduled files
            app.getBackupController().getBackupPathsManager().flushScheduledFiles(0L);
        }

        // With no arguments every target is validated. With one argument it is parsed as a target
        // guid, and a non-number throws NumberFormatException out of runCommand. An unknown guid
        // does nothing, and two or more arguments do nothing at all.
        if (cmd.equalsIgnoreCase("backup.validate")) { // validate all backup targets or specific target by guid
            if (args.length == 0) {
                app.getBackupController().validateTargets();
            } else if (args.length == 1) {
                long targetGuid = Long.parseLong(args[0]);
                BackupTarget target = app.getBackupController().getBackupTarget(targetGuid);
                if (target != null) {
                    target.validateManifest();
                }
            }
        }

        // Needs at least one argument, and any extra arguments are ignored. An unparsable guid
        // throws, while an unknown guid is silently skipped.
        if (cmd.equalsIgnoreCase("backup.replace") && args.length >= 1) { // replace a target's manifest
            long targetGuid = Long.parseLong(args[0]);
            BackupTarget target = app.getBackupController().getBackupTarget(targetGuid);
            if (target != null) {
                target.replaceManifest();
            }
        }

        if (cmd.equalsIgnoreCase("backup.status")) {
            if (args.length > 0) {
                // Upper-casing lets the enum constant match whatever case was typed.
                String newStatusValue = args[0].toUpperCase();
                try {
                    CPRule.BackupStatus newStatus = CPRule.BackupStatus.valueOf(newStatusValue);
                    app.getConfig().serviceBackup.backupStatus.set(newStatus);
                    // Clearing the sent flag makes the new status count as not yet reported.
                    app.getConfig().serviceBackup.backupStatusSent.setValue(false);
                } catch (IllegalArgumentException e) {
                    log.log(Level.WARNING, "Unknown BackupStatus: " + newStatusValue);
                }
            }
            // Runs in every case, including with no argument or with an unknown status name.
            app.getBackupController().resetBackupStatusCheck();
        }

        if (cmd.equalsIgnoreCase("force.idle")) { // forces the idle state
            app.getBackupController().forceIdle();
        }

        if (cmd.equalsIgnoreCase("auto.idle")) { // stops forcing the idle state
            app.getBackupController().autoIdle();
        }

        if (cmd.equalsIgnoreCase("send.log")) {
            String logName = "service.log.0";
            // Only exactly one argument is taken as the log name. With zero, two or more
            // arguments, this same method runs "dump all" first, and then the default
            // "service.log.0" is sent.
            if (args.length == 1) {
                logName = args[0];
            } else {
                runCommand("dump", new String[] { "all" });
            }
            app.sendLogCopy(logName);
        }

        if (cmd.equalsIgnoreCase("alert.add")) { // add custom alert
            // The default guid is the current time in milliseconds as text. The argument count
            // picks the fields: one argument sets the message, two set title and message, and
            // three or more set guid, title and message, ignoring the rest.
            String guid = "" + System.currentTimeMillis();
            String title = "Alert";
            String message = "";

            if (args.length > 0) {
                if (args.length > 2) {
                    guid = args[0];
                    title = args[1];
                    message = args[2];
                } else if (args.length == 2) {
                    title = args[0];
                    message = args[1];
                } else {
                    message = args[0];
                }
            }

            CustomAlert ca = new CustomAlert(guid, title, message, Long.MAX_VALUE);
            app.getModel().getAlerts().add(ca);
            // The model is saved before observers are told, so listeners see the state that has
            // been persisted.
            app.getModel().save();
            app.getModel().getAlerts().notifyObservers();
        }

        // With no arguments, or with "all", every alert is cleared. Otherwise the key is the
        // CustomAlert class name, "|" and the argument. For example, "alert.remove 42" removes
        // "com.ixlatra.common.alert.CustomAlert|42". Observers are notified on every path.
        if (cmd.equalsIgnoreCase("alert.remove")) { // remove custom alert
            if (args.length > 0) {
                if ("all".equalsIgnoreCase(args[0])) { // remove all
                    app.getModel().getAlerts().clear();
                    app.getModel().save();
                } else {
                    final String guid = CustomAlert.class.getName() + "|" + args[0];
                    app.getModel().getAlerts().remove(guid);
                    app.getModel().save();
                }
            } else {
                app.getModel().getAlerts().clear();
                app.getModel().save();
            }
            app.getModel().getAlerts().notifyObservers();
        }

        if (cmd.equalsIgnoreCase("pause.system") || cmd.equalsIgnoreCase("pause")) { // pause all backups
            // The default is 1000 * 60 * 60 = 3,600,000 ms, which is one hour.
            long durationInMillis = 1000 * 60 * 60; // Default pause time 1-hour
            // Only a single argument is read. With two or more arguments, or with an unparsable
            // number, the one-hour default is kept and the pause still happens.
            if (args.length > 0 && args.length == 1) {
                try {
                    int minutes = Integer.parseInt(args[0]);
                    // The 1000L literal makes the product a long, so large minute counts don't
                    // overflow int; 90 minutes gives 5,400,000 ms.
                    durationInMillis = minutes * 1000L * 60;
                } catch (NumberFormatException e) {
                    log.log(Level.WARNING, "Unable to pause system via command. " + e.getMessage(), e);
                }
            }
            app.getBackupController().pauseSystem(durationInMillis);
        }

        // Takes exactly two arguments, guid and minutes, and converts the duration into an
        // absolute resume time. For example, 15 minutes gives now + 900,000 ms. Any failure, in
        // parsing or from the UI call, is logged rather than thrown.
        if (cmd.equalsIgnoreCase("pause.target") && args.length == 2) { // pause a single target
            try {
                long guid = Long.parseLong(args[0]);
                int minutes = Integer.parseInt(args[1]);
                long durationInMillis = minutes * 1000L * 60;
                final long resumeTime = Time.getNowInMillis() + durationInMillis;
                app.getUI().pauseBackupTarget(guid, resumeTime, null);
            } catch (Exception e) {
                log.log(Level.WARNING, "Unable to pause target via command. " + e.getMessage(), e);
            }
        }

        if (cmd.equalsIgnoreCase("resume.system") || cmd.equalsIgnoreCase("resume")) { // resume all pauses
            app.getBackupController().resumeSystem();
        }

        if (cmd.equalsIgnoreCase("reauthorize")) {
            Authorizer.reauthorize();
        }

        if (cmd.equalsIgnoreCase("reconnectAuthority") || cmd.equalsIgnoreCase("ra")) {
            app.reconnectAuthority();
        }

        if (cmd.equalsIgnoreCase("safetyConnectCheck")) {
            app.getPeer().getCpcSafetyCheck().performCheck();
        }

        if (cmd.equalsIgnoreCase("resetAuthority")) {
            app.getPeer().resetAuthorityAddress();
        }

        if (cmd.equalsIgnoreCase("fake.upgrade")) {
            new UpgradeFaker(app).run();
        }

        if (cmd.equalsIgnoreCase("fake.download")) {
            long now = System.currentTimeMillis();
            // Builds a single patch entry whose values all derive from the current millisecond
            // count, then hands it to downloadPatches.
            CPCVersionResponseMessage2.PatchFile patchFile = new CPCVersionResponseMessage2.PatchFile(now,
                    "http://fake.download.example/" + now + ".jar", String.valueOf(now).getBytes(), now);
            app.downloadPatches(Arrays.asList(new CPCVersionResponseMessage2.PatchFile[] { patchFile }));
        }

        if (cmd.equalsIgnoreCase("backup.select")) { // turn debug on for selector and wakeup the selector
            // The named logger is raised to FINER before the wake-up, so the selection pass that
            // follows is logged in detail.
            Logger.getLogger("com.renrilin.backup.BackupSelector").setLevel(Level.FINER);
            app.getBackupController().wakeupSelector(WakeupCode.ServiceCommand);
        }
        if (cmd.equalsIgnoreCase("deauthorize")) {
            app.deauthorize("Command 'deauthorize'");
        }

        if (cmd.equalsIgnoreCase("guid")) {
            // The old guid is captured before setupNewIdentity so both values can be logged.
            long oldGuid = app.getGuid();
            Long newGuid = null;
            if (args.length > 0) {
                try {
                    // An unparsable argument leaves newGuid null, and null is still passed to
                    // setupNewIdentity.
                    newGuid = Long.parseLong(args[0]);
                } catch (NumberFormatException e) {
                    log.log(Level.WARNING, "Unable to parse guid param, must be a long. guid=" + args[0] + ", e=" + e.getMessage(), e);
                }
            }
            app.setupNewIdentity(newGuid, false);
            // Read back from the app because the value passed in may have been null.
            newGuid = app.getGuid();
            log.info("Duplicate GUID. Get a new GUID and reattempt CPC login. oldGuid=" + oldGuid + ", newGuid=" + newGuid);
        }

        if (cmd.equalsIgnoreCase("restart")) {
            log.info("Restarting via service command");
            app.restart();
        }
        // "stop" and "exit" are synonyms that both end the service.
        if (cmd.equalsIgnoreCase("stop") || cmd.equalsIgnoreCase("exit")) {
            log.info("Exiting via service command");
            CPService.stop();
        }
        if (cmd.equalsIgnoreCase("key")) {
            executeKey(args);
        }
        if (cmd.equalsIgnoreCase("startConnectionDiscovery")) {
            log.info("Force start connection discovery client");
            app.getPeer().forceStartConnectionDiscovery();
        }
        if (cmd.equalsIgnoreCase("applog")) {
            app.writeAppLog();
        }
        // Both commands share one path: the command object receives the app and writes into a
        // fresh CommandResult. Usage errors are logged with the arguments, while any other
        // exception propagates out of runCommand.
        if (cmd.equalsIgnoreCase("proxy") || cmd.equalsIgnoreCase("java")) {
            AServiceCommand command = cmd.equalsIgnoreCase("proxy") ? new ProxyCommand() : new JavaCommand();
            command.setApp(app);
            CommandResult result = new CommandResult();
            try {
                command.execute(result, args);
                log.info(cmd + " RESULT: " + result);
            } catch (CommandUsageException e) {
                log.warning(cmd + " USAGE ERROR: " + e.getMessage() + ", args=" + Arrays.toString(args));
            }
        }
    }

    /**
     * The first argument picks the action and defaults to "show". create, import, export and
     * private also need a second argument; without it, a matching word does nothing. show and
     * export only read the current key, so type stays null and nothing is sent. create, generate
     * and import set CustomKey with a new key, and private sets PrivatePassword with the password
     * and no key.
     */
    private void executeKey(String... args) {
        ComputerUniqueId guid = app.getComputerUniqueId();
        String param = args.length > 0 ? args[0] : KeyParams.SHOW;
        SecurityKeyType type = null;
        PrivateKey newKey = null;
        String dataPassword = null;
        if (param.equalsIgnoreCase(KeyParams.SHOW)) {
            SecurityKeyType shown = guid.getSecurityKeyType();
            PrivateKey privateKey = guid.getPrivateKey();
            log.info("SecurityKey (" + shown.name() + ") is " + privateKey);
        } else if (param.equalsIgnoreCase(KeyParams.CREATE) && args.length > 1) {
            type = SecurityKeyType.CustomKey;
            newKey = new PrivateKey(args[1]);
        } else if (param.equalsIgnoreCase(KeyParams.GENERATE)) {
            type = SecurityKeyType.CustomKey;
            newKey = new PrivateKey();
        } else if (param.equalsIgnoreCase(KeyParams.IMPORT) && args.length > 1) {
            try {
                // Reads the whole file at the given path as the key text. A null or empty result
                // leaves type null, so nothing is sent, and any failure is logged.
                byte[] bytes = com.renrilin.io.FileUtility.readBytes(args[1]);
                if (bytes != null && bytes.length > 0) {
                    type = SecurityKeyType.CustomKey;
                    newKey = new PrivateKey(new String(bytes));
                }
            } catch (Throwable e) {
                log.log(Level.WARNING, "Unable to import key from " + args[1] + ", " + e.getMessage(), e);
            }
        } else if (param.equalsIgnoreCase(KeyParams.EXPORT) && args.length > 1) {
            PrivateKey privateKey = guid.getPrivateKey();
            // Writes the encoded key only when isPrivateKey is true; otherwise export silently
            // does nothing.
            if (guid.isPrivateKey()) {
                try {
                    com.renrilin.io.FileUtility.writeBytes(args[1], privateKey.encode().getBytes());
                } catch (Throwable e) {
                    log.log(Level.WARNING, "Unable to export key to " + args[1] + ", " + e.getMessage(), e);
                }
            }
        } else if (param.equalsIgnoreCase(KeyParams.PRIVATE) && args.length > 1) {
            type = SecurityKeyType.PrivatePassword;
            dataPassword = args[1];
        }
        // Only a non-null type triggers sending, so a failed import or an unknown parameter
        // changes nothing.
        if (type != null) {
            log.info("Changing SecurityKeyType to CustomKey, hasNewKey=" + (newKey != null));
            app.getPeer().sendSecurityKeyType(type, dataPassword, newKey, null);
        }
    }

    @Override
    protected void dump(String... args) {
        // The parameter defaults to "all". "vss" is handled only when named explicitly, because
        // "all" does not include it. The system checks section appears only for "all".
        String param = args.length > 0 ? args[0] : "all";
        log.config("*********************** START DUMP " + param + " ****************************");

        // The guid is logged at both the start and the end, which brackets the output.
        log.config("CPGUID = " + app.getGuid());

        final boolean all = "all".equalsIgnoreCase(param);
        if (param.equalsIgnoreCase("files") || all) {
            dumpFiles();
        }
        if (param.equalsIgnoreCase("env") || all) {
            log.config("-------------- ENV --------------");
            app.getConfig().log();
            ClassPathHacker.logURLs(Level.CONFIG);
            SystemProperties.dumpProperties(log, Level.CONFIG);

            log.config("-------------- END ENV --------------");
        }
        if (param.equalsIgnoreCase("vss")) {
            dumpVss();
        }

        // The base dump always runs, with the original arguments, whichever parameter was chosen.
        super.dump(args);
        if (all) {
            log.config("-------------- SYSTEM CHECKS --------------");
            SystemWatcher.log();
        }
        if (param.equalsIgnoreCase("app") || all) {
            log.config("-------------- APP --------------");
            app.logIds();
            log.config("--- MODEL ---");
            app.getModel().log();
            app.getComputerUniqueId().log();

            ServiceConfig config = app.getConfig();
            log.config("--- OUTBOUND BACKUP ---");
            log.config("watcherNoActivityInterval=" + config.serviceBackup.backup.watcherNoActivityInterval + " (backup interval)");
            log.config("localHostAddress=" + Network.getComputerHostAddress());
            log.config("routerIP=" + Network.getRouterIP());
            log.config("isBackupEnabled=" + app.getBackup().isBackupEnabled());
            BackupNotReadyCode backupDisabledCode = app.getBackup().getBackupDisabledCode();
            if (backupDisabledCode != null) {
                log.config("backupDisabledCode=" + backupDisabledCode);
            }
            log.config("backupRunWindow=" + config.serviceBackup.backupRunWindow);
            log.config("scanInterval=" + config.serviceBackup.backup.scanInterval);
            log.config("scanTime=" + config.serviceBackup.backup.scanTime);
            log.config("highBandwidthRate=" + config.serviceBackup.highBandwidthRate);
            log.config("lowBandwidthRate=" + config.serviceBackup.lowBandwidthRate);
            log.config("idleThrottleRate=" + config.serviceBackup.backup.idleThrottleRate);
            log.config("activeThrottleRate=" + config.serviceBackup.backup.activeThrottleRate);
            log.config("backupOpenFiles=" + config.serviceBackup.backup.backupOpenFiles);
            log.config("-------------- END APP --------------");
        }

        log.config("CPVERSION: " + CPVersion.asString());
        log.config("CPGUID = " + app.getGuid());

        if (all) {
            // Only a full dump also writes the app log.
            app.writeAppLog();
        }
        log.config("*********************** END DUMP " + param + " ****************************");
    }

    /**
     * Lists the working directory and logs each entry. It goes one level deeper only into
     * directories named exactly "conf" or "lib". A null result from listFiles is skipped, so
     * unreadable directories produce no lines.
     */
    private void dumpFiles() {
        log.config("-------------- FILES --------------");
        File[] files = new File(".").listFiles();
        if (files != null) {
            for (File f : files) {
                logFile(f);
                if (f.isDirectory()) {
                    String name = f.getName();
                    if ("conf".equals(name) || "lib".equals(name)) {
                        File[] children = f.listFiles();
                        if (children != null) {
                            for (File c : children) {
                                logFile(c);
                            }
                        }
                    }
                }
            }
        }
        log.config("-------------- END FILES --------------");
    }

    private void logFile(File f) {
        // Each line gives the path, the length in bytes and the last-modified date. A file that
        // has vanished reports length 0 and the epoch date.
        log.config(f + ", " + f.length() + ", " + new Date(f.lastModified()));
    }

    /**
     * Runs on Windows only. It first touches the shadow service with errors ignored, then runs
     * bin\vss.bat through cmd /C, passing OS details, JVM details and the user name. The relative
     * script path resolves against the working directory.
     */
    private void dumpVss() {
        if (!SystemProperties.isOs(Os.Windows)) {
            // skip all other OS
            return;
        }

        log.config("-------------- VSS --------------");

        String username = SystemProperties.getOptional("user.name");
        String os = SystemProperties.getOsDetails();
        String jvmDetails = SystemProperties.getJvmDetails();

        // make sure the VSS service is loaded, failures are ignored
        try {
            VolumeShadowService vss = VolumeShadowService.getInstance();
            vss.isAvailable();
        } catch (Throwable ignored) {
        }

        final String[] cmd = new String[] { "cmd", "/C", "bin\\vss.bat", os, jvmDetails, username };
        try {
            final StringBuilder outBuf = new StringBuilder();
            final StringBuilder errBuf = new StringBuilder();
            // Standard output and standard error are collected into separate buffers, which are
            // read once start returns.
            SystemCommandRunner runner = new SystemCommandRunner(cmd, false).stdErr(errBuf).stdOut(outBuf);
            runner.start();

            log.info("== VSS ==\n" + outBuf.toString());

            // The error section is logged only when the script wrote something to stderr.
            if (errBuf.length() > 0) {
                log.info("== VSS ERROR ==\n" + errBuf.toString());
            }
        } catch (Throwable e) {
            // DebugException is used here only to build the message; it is logged, not thrown.
            DebugException d = new DebugException("Exception running vss dump cmd=" + Arrays.asList(cmd) + ", " + e, e);
            log.log(Level.WARNING, d.getMessage(), e);
        }
        log.config("-------------- END VSS --------------");
    }

    @Override
    protected void clean(String param) {
        // The base clean runs first, then the backup is torn down and the peer deauthorized, all
        // before any file is removed.
        super.clean(param);

        // Tear down the backup
        if (app.getBackupController() != null && app.getBackupController().isSetUp()) {
            app.getBackupController().tearDown();
        }

        // Deauth, we'll clear the config file anyway
        if (app.getPeer() != null) {
            app.getPeer().deauthorize();
        }

        ServiceConfig config = app.getConfig();

        // An empty scope means "app". For example, "backup" deletes the manifest and cache; "app"
        // cleans the identity, deletes the login key, model, file copier and config XML, removes
        // the start menu entry, and resets scan stats and cache; "all" does everything "app" does
        // plus the logs, and deletes the manifest only in a dev environment. An unknown word
        // deletes nothing, but the service still stops.
        if (!LangUtils.hasValue(param)) {
            param = "app";
        }
        boolean backup = "backup".equalsIgnoreCase(param);
        boolean all = "all".equalsIgnoreCase(param);
        boolean lApp = "app".equalsIgnoreCase(param) || all;
        boolean logs = "logs".equalsIgnoreCase(param) || all;

        // ComputerUniqueId
        if (lApp) {
            // Passing all makes the identity clean depend on whether the scope was "all" rather
            // than just "app".
            app.getComputerUniqueId().clean(all);
        }

        // Reset settings and remove files
        if (lApp) {
            deleteFile(config.getLoginKeyLocation());
        }
        if (lApp) {
            deleteFile(config.getServiceModelLocation());
        }
        if (lApp) {
            deleteFile(config.getFileCopierLocation());
        }
        if (lApp) {
            deleteFile(config.getConfigXmlFile());
        }
        if (lApp) {
            app.configureStartMenu(false);
        }
        if (lApp) {
            // Resets the ScanStats (do here only because we did not want to wipe out the scan stats for a backup only clean)
            BackupController bc = app.getBackupController();
            if (bc != null) {
                bc.getBackupPathsManager().resetScanStats();
            }
        }
        if (logs) {
            String filename = config.serviceLog.getPattern();
            // Log files are searched for in the parent directory of the log pattern. The filter
            // keeps names containing ".log" after the first character, so "service.log.0" matches
            // but ".log" does not.
            File[] files = new File(filename).getParentFile().listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.indexOf(".log") > 0;
                }
            });
            for (File file : files) {
                deleteFile(file);
            }
        }

        // Throw out the cache
        if (backup || (all && SystemProperties.isDevEnv())) {
            deleteFile(config.serviceBackup.backup.manifestPath.getValue());
        }
        if (backup || lApp) {
            deleteFile(config.serviceBackup.backup.cachePath.getValue());
        }

        log.info("Exiting via service command");
        // The main thread is told that a clean is in progress before stop is called.
        CPService.cleaning(); // inform main thread
        CPService.stop();
    }

    /**
     * Names that LangUtils.hasValue rejects are skipped without logging anything.
     */
    protected void deleteFile(String filename) {
        if (LangUtils.hasValue(filename)) {
            deleteFile(new File(filename));
        }
    }

    /**
     * The outcome is decided by the return value of deleteAll, and an exception counts as a
     * failure. Each result is both logged and printed to standard output.
     */
    protected void deleteFile(File file) {
        boolean deleted = false;
        try {
            deleted = com.renrilin.io.FileUtility.deleteAll(file);
        } catch (Exception e) {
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
     * Action words for the key command, matched in executeKey while ignoring case.
     */
    public interface KeyParams {
        String CREATE = "create";
        String GENERATE = "generate";
        String IMPORT = "import";
        String EXPORT = "export";
        String SHOW = "show";
        String PRIVATE = "private";
    }
}
