/*
 * Parses and runs text commands that inspect, repair and tune a backup application at run time.
 * runAll splits a comma-separated line into commands, splits each command at spaces into a name
 * and positional arguments, and passes each to run. run trims the name, logs it and calls
 * runCommand, catching any failure so the remaining commands still run. runCommand tests the name,
 * ignoring case, against a chain of independent if blocks, and each block works on the backup or
 * peer services reached through the IBackupApp given to the constructor. Many commands take a
 * shared isTarget, sourceGuid, targetGuid triple, which getBackupEntity(String, String[]) parses.
 */
package com.ixlatra.common;

import com.ixlatra.common.util.CPFormatter;
import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupSource;
import com.renrilin.backup.BackupTarget;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.exception.DebugException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.net.Network;
import com.renrilin.os.DiskSpace;
import com.renrilin.os.RootPaths;
import com.renrilin.os.Volume;
import com.renrilin.os.win.process.ProcessUtil;
import com.renrilin.peer.Peer;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Apart from the app reference, commands keep no state of their own; their effects land on the
 * app's services, on the logging configuration and on system properties.
 */
public abstract class AppCommand {
    private static final Logger log = Logger.getLogger(AppCommand.class.getName());

    /**
     * The base clean ignores its argument, so these values only take effect through an overriding
     * clean.
     */
    public interface CleanParams {
        String ALL = "all";
        String APP = "app";
        String BACKUP = "backup";
        String LOGS = "logs";
    }

    /**
     * These are selectors for dump's first argument, compared ignoring case. ALL covers threads,
     * disk, ifconfig, memory, peer and backup; manifest and netstat run only when named, and dump
     * here has no branch for APP, ENV, VSS or FILES.
     */
    public interface DumpParams {
        String ALL = "all";
        String APP = "app";
        String ENV = "env";
        String BACKUP = "backup";
        String MANIFEST = "manifest";
        String MEMORY = "memory";
        String NETSTAT = "netstat";
        String IFCONFIG = "ifconfig";
        String PEER = "peer";
        String THREADS = "threads";
        String VSS = "vss";
        String DISK = "disk";
        String FILES = "files";
    }

    /**
     * Set once in the constructor; every command that touches backup or peer state goes through
     * it.
     */
    private final IBackupApp app;

    public AppCommand(IBackupApp app) {
        this.app = app;
    }

    /**
     * Example: "dump disk,gc" gives the pieces "dump disk" and "gc". The first becomes name "dump"
     * with args ["disk"]; the second has a single part, so it keeps the whole piece as the name
     * and gets an empty args array. Missing or empty input returns at once.
     */
    public final void runAll(String flat) {
        try {
            if (!LangUtils.hasValue(flat)) {
                return;
            }
            boolean dev = SystemProperties.isDevEnv();
            // In a dev environment, a lone backslash stands for "exit" and a double backslash for
            // "clean all". The substitution happens before splitting, so "clean all" becomes
            // command clean with argument all.
            if (dev) {
                if (LangUtils.equals(flat, "\\")) {
                    flat = "exit";
                } else if (LangUtils.equals(flat, "\\\\")) {
                    flat = "clean all";
                }
            }
            String[] commands = LangUtils.split(flat, ',');
            for (String cmd : commands) {
                String[] allArgs = LangUtils.split(cmd, ' ');
                // The default empty array means runCommand always receives a non-null args array,
                // even for a command with no arguments.
                String[] args = new String[0];
                if (allArgs.length > 1) {
                    cmd = allArgs[0];
                    args = new String[allArgs.length - 1];
                    // This copies every token after the first, shifted down by one position.
                    for (int j = 0; j < args.length; j++) {
                        args[j] = allArgs[j + 1];
                    }
                }
                // run catches its own throwables, so a failing command does not stop the later
                // commands in the same line.
                run(cmd, args);
            }
        } catch (Throwable e) {
            // This is reached only if splitting or the dev substitution throws, since run handles
            // failures inside individual commands.
            log.log(Level.SEVERE, "Exception running commands! flat=" + flat + ", " + e, e);
        }
    }

    /**
     * Only the command name is trimmed here; individual arguments are trimmed later only where a
     * branch does so itself.
     */
    private void run(String cmd, String[] args) {
        if (!LangUtils.hasValue(cmd)) {
            return;
        }
        if (args == null) {
            args = new String[0];
        }
        try {
            cmd = cmd.trim();
            log.info("RUN COMMAND: " + cmd + (args.length > 0 ? ", args=" + Arrays.toString(args) : ""));
            runCommand(cmd, args);
        } catch (Throwable e) {
            // Any Throwable from a command, including parse errors from malformed arguments, ends
            // here as a WARNING.
            log.log(Level.WARNING, "Exception running command=" + cmd + ", " + e, e);
        }
    }

    /**
     * Every block is tested in turn instead of using else-if, and an unknown name matches none of
     * them and does nothing. Arguments are positional strings: Long.parseLong throws on bad
     * numbers, while Boolean.parseBoolean yields true only for "true" ignoring case and false for
     * anything else.
     */
    protected void runCommand(String cmd, String[] args) throws Throwable {

        // With no args, log prints the root logger level and each root handler level. With one arg
        // it sets the root level, and with two or more the first arg names a logger and the second
        // gives its level. Level.parse accepts level names such as FINE, and the args are
        // upper-cased first.
        if (cmd.equalsIgnoreCase("log")) {
            Logger rootLogger = Logger.getLogger("");
            if (args.length == 0) {
                // just show the levels
                rootLogger.info("log.level=" + rootLogger.getLevel().toString());
                Handler[] handlers = rootLogger.getHandlers();
                for (Handler handler : handlers) {
                    rootLogger.info("log." + handler.getClass().getSimpleName() + ".level=" + handler.getLevel().toString());
                }
            } else if (args.length > 0) {
                // Because this branch requires at least one argument, both initial values are
                // always replaced below.
                Level level = Level.OFF;
                Logger logger = rootLogger;
                if (args.length == 1) {
                    level = Level.parse(args[0].trim().toUpperCase());
                } else if (args.length >= 2) {
                    logger = Logger.getLogger(args[0].trim());
                    level = Level.parse(args[1].trim().toUpperCase());
                }
                // The level is changed only when the logger has no level of its own, has a
                // different level, or is not loggable at the new level.
                if (logger != null && (logger.getLevel() == null || !logger.getLevel().equals(level) || !logger.isLoggable(level))) {
                    logger.setLevel(level);

                    // we also need to adjust all registered handlers as some might have a lower setting
                    Handler[] handlers = rootLogger.getHandlers();
                    for (Handler handler : handlers) {
                        int hlevel = handler.getLevel().intValue();
                        if (hlevel > level.intValue() && hlevel != Level.OFF.intValue()) {
                            handler.setLevel(level);
                        }
                    }

                    // The confirmation is logged at the new level itself so that it passes the
                    // logger that was just set.
                    logger.log(level, "log." + logger.getName() + ".level=" + level.toString());
                }
            }
        }

        // This sets the BackupStats and ScanStats loggers to FINER, or to the level given as the
        // single argument. Handler levels are not adjusted here, so handlers set above the chosen
        // level still filter its records.
        if (cmd.equalsIgnoreCase("show.stats")) {
            Level level = Level.FINER;
            if (args.length == 1) {
                level = Level.parse(args[0].trim().toUpperCase());
            }
            Logger logger = Logger.getLogger(BackupStats.class.getName());
            logger.setLevel(level);
            // The confirmation goes through the root logger at INFO so that it shows regardless of
            // the level just set.
            Logger.getLogger("").info("log." + logger.getName() + ".level=" + level.toString());

            logger = Logger.getLogger(ScanStats.class.getName());
            logger.setLevel(level);
            Logger.getLogger("").info("log." + logger.getName() + ".level=" + level.toString());
        }

        if (cmd.equalsIgnoreCase("clean")) {
            // optional param of type
            if (args.length > 0) {
                // Only the first argument is used; clean receives null when none is given.
                clean(args[0]);
            } else {
                clean(null);
            }
        }

        // show dump of data - arg0 = all,manifest,threads,disk,peer,backup,ifconfig,netstat,memory
        if (cmd.equalsIgnoreCase("dump")) {
            // The whole args array is passed on: the first element is the selector and the rest
            // are selector-specific parameters such as the manifest triple.
            dump(args);
        }
        // show all dump data
        if (cmd.equalsIgnoreCase("dump.all")) {
            // dump.all ignores any arguments given with it.
            dump("all");
        }

        // diagnose the block manifest - arg0=isTarget boolean, arg1=sourceGuid, arg2=targetGuid, [arg3=verifyChecksums, arg4=dumpToCSV]
        if (cmd.equalsIgnoreCase("backup.diagnoseBlockManifest")) {
            // This needs at least three args. The optional flags are positional, so dumpToCSV is
            // read only when verifyChecksums is also present, and both default to false.
            BackupEntity be = getBackupEntity(cmd, args);
            if (be != null) {
                boolean verifyChecksums = false;
                boolean dumpToCSV = false;
                if (args.length > 3) {
                    verifyChecksums = Boolean.parseBoolean(args[3]);
                    if (args.length > 4) {
                        dumpToCSV = Boolean.parseBoolean(args[4]);
                    }
                }
                log.info("Diagnose BMF command: verifyChecksums=" + verifyChecksums + ", dumpToCSV=" + dumpToCSV + ", " + be);
                be.diagnoseBlockManifest(verifyChecksums, dumpToCSV);
            }
        }
        // disconnect the specified archive (locally) - arg0=isTarget, arg1=sourceGuid, arg2=targetGuid
        if (cmd.equalsIgnoreCase("backup.disconnect")) {
            // Unlike its neighbours, this parses the triple directly, so fewer than three args
            // throw an index exception that run logs.
            boolean target = Boolean.parseBoolean(args[0]);
            long sourceGuid = Long.parseLong(args[1]);
            long targetGuid = Long.parseLong(args[2]);
            boolean disconnected = app.getBackup().disconnect(target, sourceGuid, targetGuid);
            log.info("backup.disconnect: disconnected=" + disconnected + ", target=" + target + ", sourceGuid=" + sourceGuid + ", targetGuid="
                    + targetGuid);
        }
        // verify the block manifest - arg0 = isTarget boolean, arg1=sourceGuid, arg2=targetGuid, [arg3=deep]
        if (cmd.equalsIgnoreCase("backup.verifyBlockManifest")) {
            // The fourth arg, deep, is optional and defaults to false.
            BackupEntity be = getBackupEntity(cmd, args);
            if (be != null) {
                boolean deep = false;
                if (args.length > 3) {
                    deep = Boolean.parseBoolean(args[3]);
                }
                be.verifyBlockManifest(deep);
            }
        }
        // repair the file manifest - arg0 = isTarget boolean, arg1=sourceGuid, arg2=targetGuid
        if (cmd.equalsIgnoreCase("backup.repairFileManifest")) {
            BackupEntity be = getBackupEntity(cmd, args);
            if (be != null) {
                be.repairFileManifest();
            }
        }
        // clear the filemanifest - arg0 = isTarget boolean, arg1=sourceGuid, arg2=targetGuid
        if (cmd.equalsIgnoreCase("backup.clearFileManifest")) {
            BackupEntity be = getBackupEntity(cmd, args);
            if (be != null) {
                // The manifest is opened here and closed in the finally block, even when clear
                // throws. An IOException is logged, while other exceptions reach run after the
                // close.
                Manifest manifest = be.getManifestMgr().openManifest();
                if (manifest != null) {
                    try {
                        manifest.getFileManifest().clear();
                    } catch (IOException e) {
                        log.log(Level.WARNING, "Exception clearing file manifest " + e + ", " + be, e);
                    } finally {
                        be.getManifestMgr().closeManifest(manifest);
                    }
                } else {
                    log.info("Failed to open Manifest during FMF clear...skipping");
                }
            }
        }
        // reset the properties (use caution) - arg0=isTarget boolean, arg1=sourceGuid, arg2=targetGuid
        if (cmd.equalsIgnoreCase("backup.resetProps")) {
            BackupEntity be = getBackupEntity(cmd, args);
            if (be != null) {
                // preserve last backup and last completed times so we don't end up with a first full just because you ran this
                BackupArchiveProperties props = be.getManifestMgr().getProperties();
                // Both timestamps are read before reset and written back before store, so they are
                // the only properties that survive the reset. initStats then runs after the store.
                long lastBackupTimestamp = props.getLastBackupTimestamp();
                long lastCompletedCheckTimestamp = props.getLastCompletedBackupTimestamp();

                props.reset();

                props.setLastBackupTimestamp(lastBackupTimestamp);
                props.setLastCompletedBackupTimestamp(lastCompletedCheckTimestamp);
                props.store();

                be.getManifestMgr().initStats(); // refresh our stats with new props
            }
        }

        // prune file history -- arg0 = sourceGuid, arg1 = targetGuid
        if (cmd.equalsIgnoreCase("backup.pruneFileHistories") && args.length == 2) {
            long sourceGuid = Long.parseLong(args[0]);
            long targetGuid = Long.parseLong(args[1]);
            final BackupSource bs = getBackupSource(sourceGuid, targetGuid);
            if (bs != null) {
                bs.pruneFileHistories();
            } else {
                log.info("BackupSource NOT FOUND running pruneFileHistories service command! sourceGuid=" + sourceGuid + ", targetGuid="
                        + targetGuid);
            }
        }
        // run the slow entity check - none
        if (cmd.equalsIgnoreCase("backup.entityCheck")) {
            app.getBackup().performBackupEntityCheck();
        }

        // this specified source was ready or not ready for backup - arg0=sourceGuid, arg1=targetGuid, arg2=code
        if ((cmd.equalsIgnoreCase("backup.ready") || cmd.equalsIgnoreCase("backup.notReady")) && args.length == 3) {
            boolean ready = cmd.equalsIgnoreCase("backup.ready");
            long sourceGuid = Long.parseLong(args[0]);
            long targetGuid = Long.parseLong(args[1]);
            BackupNotReadyCode code = BackupNotReadyCode.valueOf(args[2]);
            final BackupSource backupSource = getBackupSource(sourceGuid, targetGuid);
            if (backupSource != null) {
                if (ready) {
                    backupSource.backupReady(code);
                } else {
                    backupSource.backupNotReady(code);
                }
            } else {
                log.info("BackupSource NOT FOUND running backup.ready/notRead service command! sourceGuid=" + sourceGuid + ", targetGuid="
                        + targetGuid);
            }
        }
        // start the maintenance manager -- none
        if (cmd.equalsIgnoreCase("backup.maint.start")) {
            app.getBackup().getMaintenanceManager().start();
        }
        // stop the maintenance manager -- none
        if (cmd.equalsIgnoreCase("backup.maint.stop")) {
            app.getBackup().getMaintenanceManager().stop();
        }
        // force maintenance for the specified archive -- arg0=target (boolean), arg1=sourceGuid, arg2=targetGuid
        if (cmd.equalsIgnoreCase("backup.maint")) {
            BackupEntity be = getBackupEntity(cmd, args);
            if (be != null) {
                if (be.isBackupTarget()) {
                    BackupTarget target = (BackupTarget) be;
                    if (target.isConnected()) {
                        target.maintainArchive(false); // DO NOT FORCE
                    } else {
                        log.warning("BackupTarget NOT CONNECTED running backup.maint," + be);
                    }
                } else {
                    BackupSource source = (BackupSource) be;
                    boolean required = false;
                    try {
                        //if you say true you better mean it! maybe we should have something more explicit than just true
                        if(args.length >= 4) {
                            boolean verifySourceLength = Boolean.parseBoolean(args[3]);
                            if(verifySourceLength) {
                                log.info("backup.maint Setting verifySourceLength to true. " + be);
                                BackupArchiveProperties props = source.getManifestMgr().getProperties();
                                props.setVerifySourceLength(true).store();
                            }
                            if(args.length >= 5) {
                                required = Boolean.parseBoolean(args[4]);
                                if(required) {
                                    log.info("backup.maint Required is true. " + be);
                                }
                                if(args.length == 6) {
                                    boolean resetReduceState = Boolean.parseBoolean(args[5]);
                                    if(resetReduceState) {
                                        // The maintenance manager is stopped and given one second
                                        // before the reduce state is written, and it stays stopped
                                        // after this command until backup.maint.start runs.
                                        app.getBackup().getMaintenanceManager().stop();
                                        Thread.sleep(1000); //give it some time to shutdown
                                        log.info("backup.maint Resetting reduce state. "+be);
                                        BackupArchiveProperties props = source.getManifestMgr().getProperties();
                                        props.setReduceState(BackupArchiveProperties.ReduceState.OFF).store();
                                    }
                                }
                            }
                        }
                        // The job is queued whether or not any optional flags were given. Any
                        // exception in this block, including an interrupted sleep, is wrapped in a
                        // DebugException and logged here instead of reaching run.
                        app.getBackup().getMaintenanceManager().addMaintJob(be.getSourceId(),be.getTargetId(),true,true,required);
                    } catch (Exception e) {
                        final DebugException d = new DebugException("Exception running maint " + e + ", " + source, e);
                        log.log(Level.WARNING, d.getMessage(), d);
                    }
                }
            }
        }
        // clear the entire manifest - arg0=isTarget boolean, arg1=sourceGuid, arg2=targetGuid
        if (cmd.equalsIgnoreCase("backup.clearManifest")) {
            // This goes through the same isTarget, sourceGuid, targetGuid triple as the other
            // archive commands.
            BackupEntity be = getBackupEntity(cmd, args);
            if (be != null) {
                be.clearManifest();
            }
        }
        // close the manifest file handles - arg0=isTarget boolean, arg1=sourceGuid, arg2=targetGuid
        if (cmd.equalsIgnoreCase("backup.closeManifest")) {
            BackupEntity be = getBackupEntity(cmd, args);
            if (be != null) {
                // Only the manifest's open file handles are closed; the entity itself stays
                // registered.
                be.getManifestMgr().closeFiles();
            }
        }
        // mark the archive as outOfSpace - arg0=sourceGuid, arg1=targetGuid, [arg2=reason]
        if (cmd.equalsIgnoreCase("backup.outOfSpace") && args.length >= 2) {
            long sourceGuid = Long.parseLong(args[0]);
            long targetGuid = Long.parseLong(args[1]);
            final BackupSource backupSource = getBackupSource(sourceGuid, targetGuid);
            if (backupSource != null) {
                OutOfSpaceStats oos = null;
                if (args.length >= 3) {
                    String reason = args[2];
                    oos = new OutOfSpaceStats(OutOfSpaceStats.OutOfSpaceReason.valueOf(reason));
                    oos.setAllotted(10);
                }
                backupSource.setOutOfSpace(oos);
            } else {
                log.info("BackupSource NOT FOUND running backup.outOfSpace service command! sourceGuid=" + sourceGuid + ", targetGuid="
                        + targetGuid);
            }
        }
        // reset all connected work queues for backup nodes
        if (cmd.equalsIgnoreCase("backup.resetWorkQueues")) {
            app.getBackup().resetWorkQueues();
        }

        // disconnect from all connected clients [arg0=guid]
        if (cmd.equalsIgnoreCase("disconnect")) {
            // With no args every peer connection is dropped, and with one arg only that guid's
            // connection is dropped. Two or more args do nothing.
            if (args.length == 0) {
                app.getPeer().disconnect();
            } else if (args.length == 1) {
                long guid = Long.parseLong(args[0]);
                app.getPeer().disconnect(guid);
            }
        }
        // reconnect all clients to server [arg0=guid]
        if (cmd.equalsIgnoreCase("reconnect")) {
            // Each form disconnects, waits 500 ms and then connects the same scope again. Any
            // other argument count does nothing.
            if (args.length == 0) {
                app.getPeer().disconnect();
                ThreadUtils.delay(500);
                app.getPeer().connect();
            } else if (args.length == 1) {
                long guid = Long.parseLong(args[0]);
                app.getPeer().disconnect(guid);
                ThreadUtils.delay(500);
                app.getPeer().connect(guid);
            }
        }
        // resetConnectAttempts. this resets some connection-related variables in the peer group
        if (cmd.equalsIgnoreCase("resetConnectAttempts")) {
            Peer peer = app.getPeer().getPeer();
            // Nothing is reset, and nothing is logged, when the peer is not available.
            if (peer != null) {
                log.info("resetConnectAttempts Resetting connection attempts");
                peer.getPeerGroup().resetConnectAttempts();
            }
        }
        // gc the java vm
        if (cmd.equalsIgnoreCase("gc")) {
            SystemProperties.gc("AppCommand", Level.INFO);
        }
        // renewsubscriptions
        if (cmd.equalsIgnoreCase("renew.subs")) {
            // The class is loaded by name and built with its public no-arg constructor, and the
            // method is looked up by that exact name with no parameters. If either is missing, a
            // reflective exception propagates to run.
            Object sc = Class.forName("com.renrilin.controller.SubscriptionController").newInstance();
            Method m = sc.getClass().getMethod("renewSubscriptons", (Class[]) null);
            if (m != null) {
                m.invoke(sc, (Object[]) null);
            }
        }
        // set a system property (per process)
        if (cmd.equalsIgnoreCase("system.property") && args.length >= 2) {
            // Only the first two args are used. Because runAll splits on spaces and commas, a
            // value cannot contain either character.
            String key = args[0];
            String value = args[1];
            SystemProperties.setProperty(key, value);
        }

    }

    protected void dump(String... args) {
        // With no args this dumps everything. Each section runs when the selector names it or when
        // the selector is "all".
        final String param = args.length > 0 ? args[0] : "all";
        final boolean all = DumpParams.ALL.equalsIgnoreCase(param);

        if (param.equalsIgnoreCase(DumpParams.THREADS) || all) {
            log.config("-------------- THREADS --------------");
            ThreadUtils.logThreadsAndStackTraces();
            log.config("-------------- END THREADS --------------");
        }
        if (param.equalsIgnoreCase(DumpParams.DISK) || all) {
            StringBuilder sb = new StringBuilder();
            // For each fixed root volume, one line shows its root directory with formatted free
            // and total space.
            Collection<Volume> fixedRootFiles = RootPaths.getFixedRootFiles();
            for (Volume v : fixedRootFiles) {
                DiskSpace ds = DiskSpace.getDiskSpace(v.getRootDir());
                sb.append("   " + v.getRootDir())
                    .append(" ").append(CPFormatter.getFileSizeString(ds.getFreeSpace())).append(" Free")
                    .append(", ").append(CPFormatter.getFileSizeString(ds.getTotalSpace())).append(" Total").append("\n");
            }
            log.info("== DISKS ==\n" + sb);
        }
        if (param.equalsIgnoreCase(DumpParams.IFCONFIG) || all) {
            final String ifconfig = Network.ifconfig();
            log.info("== IFCONFIG ==\n" + ifconfig);
        }
        if (param.equalsIgnoreCase(DumpParams.MEMORY) || all) {
            SystemProperties.logMemory("ServiceCommand", Level.INFO);
        }
        if (param.equalsIgnoreCase(DumpParams.PEER) || all) {
            log.config("-------------- PEER --------------");
            app.getPeer().log();
            log.config("-------------- END PEER --------------");
        }
        if (param.equalsIgnoreCase(DumpParams.BACKUP) || all) {
            log.config("-------------- BACKUP --------------");
            app.getBackup().log();
            log.config("-------------- END BACKUP --------------");
        }

        // show filemanifest details - param1 isTarget, param2 sourceGuid, param3 targetGuid [param4 includeFiles, param5 decryptFiles]
        if (param.equalsIgnoreCase(DumpParams.MANIFEST) && args.length >= 4) {
            boolean target = Boolean.parseBoolean(args[1]);
            long sourceGuid = Long.parseLong(args[2]);
            long targetGuid = Long.parseLong(args[3]);
            boolean includeFileHistories = false;
            boolean decryptFiles = false;
            if (args.length > 4) {
                includeFileHistories = Boolean.parseBoolean(args[4]);
            }
            if (args.length > 5) {
                decryptFiles = Boolean.parseBoolean(args[5]);
            }
            BackupEntity be = getBackupEntity(target, sourceGuid, targetGuid);
            if (be != null) {
                // The current time is taken once and passed along with the two flags.
                be.dumpManifest(System.currentTimeMillis(), includeFileHistories, decryptFiles);
            } else {
                log.info("BackupEntity NOT FOUND running dump.manifestDetails service command! target=" + target + ", sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid);
            }
        }

        // run networkstat
        if (param.equalsIgnoreCase(DumpParams.NETSTAT)) {
            final String netstat = Network.netstat();
            final long pid = ProcessUtil.getProcessID();
            final boolean win = SystemProperties.isOs(Os.Windows);
            log.info("== NETSTAT " + (win ? "(PID=" + pid + ")" : "") + "==\n" + netstat);
        }
    }

    /**
     * The base implementation performs no cleanup for any parameter, including null.
     */
    protected void clean(String param) {
        // nothing for now
    }

    /**
     * Guarentiees a non-null to be returned if all goes well. Otherwise has error handling built in.
     */
    protected final BackupEntity getBackupEntity(String cmd, String[] args) {
        // Returns the entity, or null after logging when there are fewer than three args or the
        // lookup finds nothing. Extra args are ignored here, and a malformed guid throws to the
        // caller.
        if (args.length >= 3) {
            boolean target = Boolean.parseBoolean(args[0]);
            long sourceGuid = Long.parseLong(args[1]);
            long targetGuid = Long.parseLong(args[2]);
            BackupEntity be = getBackupEntity(target, sourceGuid, targetGuid);
            if (be != null) {
                return be;
            } else {
                log.info("BackupEntity NOT FOUND running " + cmd + "! target=" + target + ", sourceGuid=" + sourceGuid + ", targetGuid="
                        + targetGuid);
            }
        } else {
            log.info("BackupEntity NOT FOUND. Invalid args=" + Arrays.toString(args));
        }
        return null;
    }

    protected BackupEntity getBackupEntity(boolean target, long sourceGuid, long targetGuid) {
        // The lookup uses all three values, so the same guid pair can resolve to a source or a
        // target entity depending on the flag.
        return app.getBackup().getBackupEntity(target, sourceGuid, targetGuid);
    }

    protected BackupSource getBackupSource(long sourceGuid, long targetGuid) {
        // Sources are looked up by the guid pair alone; callers log when this returns null.
        return app.getBackup().getBackupSource(sourceGuid, targetGuid);
    }

}
