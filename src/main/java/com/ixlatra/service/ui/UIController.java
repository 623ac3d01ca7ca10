/*
 * Serves the UI clients: each inbound UI message is handled by a receiveMessage overload that
 * reads or changes the owning CPService's backup controller, model, configuration or peer, then
 * answers the requesting session with sendResponse or sendMessage, or pushes to every session with
 * sendBroadcast. Requests that must reach the CPC are sent through the peer or wrapped in a
 * UIRequestToCPCThread together with the prepared response object, so those handlers reply
 * directly only when a local check fails. Changes to the alert, social-network and restore-queue
 * models arrive through modelChanged and are rebroadcast, and the backup side calls the public
 * send* methods to report starts, stops, stats and license state. Configuration edits are checked
 * on a copy, applied to the live config, saved, echoed to the UI and then pushed upstream with
 * sendCPCStoreConfig, while an optional daemon timer runs a periodic connect check until stop()
 * cancels it.
 */
package com.ixlatra.service.ui;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.AuthorizeRules;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.PublicKey;
import com.ixlatra.common.SourceManifestCopyJob;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.config.HelpNovice;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.ServiceUIConfig;
import com.ixlatra.common.config.UserConfig;
import com.ixlatra.common.cpc.message.CPCAccountMessage;
import com.ixlatra.common.cpc.message.CPCAddFriendDestinationRequestMessage;
import com.ixlatra.common.cpc.message.CPCEstablishNetworkRequestMessage;
import com.ixlatra.common.cpc.message.CPCRemoveFriendMessage;
import com.ixlatra.common.cpc.message.CPCRequestMessage;
import com.ixlatra.common.cpc.message.CPCResetBackupCodeRequestMessage;
import com.ixlatra.common.cpc.message.CPCSaveChildComputerMessage;
import com.ixlatra.common.cpc.message.CPCSaveComputerMessage;
import com.ixlatra.common.cpc.message.CPCSaveFriendMessage;
import com.ixlatra.common.cpc.message.CPCSecurityKeyTypeRequestMessage;
import com.ixlatra.common.cpc.message.CPCSetupTwitterRequestMessage;
import com.ixlatra.common.cpc.message.CPCTwitterRequestMessage;
import com.ixlatra.common.cpc.message.CPCWebLoginKeyRequestMessage;
import com.ixlatra.common.net.ConnectionDiscoveryClient;
import com.ixlatra.common.net.ConnectionDiscoveryStatus;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ComputerUniqueId;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.backup.BackupStatsSummary;
import com.ixlatra.service.backup.InvalidArchiveException;
import com.ixlatra.service.backup.SecurityKeyInfo;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.IModelObserver;
import com.ixlatra.service.model.Model;
import com.ixlatra.service.model.RestoreJobQueue;
import com.ixlatra.service.model.SocialNetworkModel;
import com.ixlatra.service.peer.Authorizer;
import com.ixlatra.service.peer.UIRequestToCPCThread;
import com.ixlatra.service.ui.message.AccountMessage;
import com.ixlatra.service.ui.message.AccountResponseMessage;
import com.ixlatra.service.ui.message.ActionCompletedMessage;
import com.ixlatra.service.ui.message.AddFriendDestinationRequestMessage;
import com.ixlatra.service.ui.message.AddFriendDestinationResponseMessage;
import com.ixlatra.service.ui.message.AddRestoreMessage;
import com.ixlatra.service.ui.message.AddRestoreResponseMessage;
import com.ixlatra.service.ui.message.AlertCountMessage;
import com.ixlatra.service.ui.message.AlertListMessage;
import com.ixlatra.service.ui.message.AlertRemoveMessage;
import com.ixlatra.service.ui.message.AlertRequestMessage;
import com.ixlatra.service.ui.message.AttachArchiveRequestMessage;
import com.ixlatra.service.ui.message.AttachArchiveResponseMessage;
import com.ixlatra.service.ui.message.BackupCompletedMessage;
import com.ixlatra.service.ui.message.BackupStartedMessage;
import com.ixlatra.service.ui.message.BackupStatsMessage;
import com.ixlatra.service.ui.message.BackupStatsSummaryMessage;
import com.ixlatra.service.ui.message.BackupStoppedMessage;
import com.ixlatra.service.ui.message.ChangeDataPasswordRequestMessage;
import com.ixlatra.service.ui.message.ChangePasswordMessage;
import com.ixlatra.service.ui.message.ChangePasswordResultMessage;
import com.ixlatra.service.ui.message.CommandMessage;
import com.ixlatra.service.ui.message.ComputerConnectRequestMessage;
import com.ixlatra.service.ui.message.ComputerConnectedMessage;
import com.ixlatra.service.ui.message.ComputerDisconnectedMessage;
import com.ixlatra.service.ui.message.ComputerUnauthorizedMessage;
import com.ixlatra.service.ui.message.ComputersMessage;
import com.ixlatra.service.ui.message.ConnectionDiscoveryStatusMessage;
import com.ixlatra.service.ui.message.ControlRestoreMessage;
import com.ixlatra.service.ui.message.CopyJobCancelRequestMessage;
import com.ixlatra.service.ui.message.CopyJobRequestMessage;
import com.ixlatra.service.ui.message.CopyJobResponseMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveRequestMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveResponseMessage;
import com.ixlatra.service.ui.message.DeleteArchiveRequestMessage;
import com.ixlatra.service.ui.message.ExitingMessage;
import com.ixlatra.service.ui.message.FindArchiveRequestMessage;
import com.ixlatra.service.ui.message.FindArchiveResponseMessage;
import com.ixlatra.service.ui.message.GetAllVersionsMessage;
import com.ixlatra.service.ui.message.GetAllVersionsResultMessage;
import com.ixlatra.service.ui.message.GetBackupStatsMessage;
import com.ixlatra.service.ui.message.GetBackupStatsSummaryMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsResultMessage;
import com.ixlatra.service.ui.message.GetChildrenPathsMessage;
import com.ixlatra.service.ui.message.GetChildrenPathsResultMessage;
import com.ixlatra.service.ui.message.GetComputersMessage;
import com.ixlatra.service.ui.message.GetConfigRequestMessage;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.ixlatra.service.ui.message.GetFileContentsMessage;
import com.ixlatra.service.ui.message.GetFileContentsResultMessage;
import com.ixlatra.service.ui.message.GetFreeSpaceMessage;
import com.ixlatra.service.ui.message.GetFreeSpaceResponseMessage;
import com.ixlatra.service.ui.message.GetHistoryLogMessage;
import com.ixlatra.service.ui.message.GetHistoryLogResponseMessage;
import com.ixlatra.service.ui.message.GetRestoreStatsMessage;
import com.ixlatra.service.ui.message.GetRootPathsMessage;
import com.ixlatra.service.ui.message.GetRootPathsResponseMessage;
import com.ixlatra.service.ui.message.GetScanStatsMessage;
import com.ixlatra.service.ui.message.GetSourceBackupStatsMessage;
import com.ixlatra.service.ui.message.IServiceMessage;
import com.ixlatra.service.ui.message.ITrayMessage;
import com.ixlatra.service.ui.message.LoadRemotePathRequestMessage;
import com.ixlatra.service.ui.message.LoadRemotePathResponseMessage;
import com.ixlatra.service.ui.message.LoginRequestMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.ixlatra.service.ui.message.MoveJobRequestMessage;
import com.ixlatra.service.ui.message.PauseBackupMessage;
import com.ixlatra.service.ui.message.PauseSystemMessage;
import com.ixlatra.service.ui.message.PingRequestMessage;
import com.ixlatra.service.ui.message.PingResponseMessage;
import com.ixlatra.service.ui.message.RemoveFriendMessage;
import com.ixlatra.service.ui.message.ResetBackupCodeRequestMessage;
import com.ixlatra.service.ui.message.ResetBackupCodeResponseMessage;
import com.ixlatra.service.ui.message.RestoreJobsRequestMessage;
import com.ixlatra.service.ui.message.RestoreJobsResponseMessage;
import com.ixlatra.service.ui.message.RestorePrivateKeyRequest;
import com.ixlatra.service.ui.message.RestorePrivateKeyResponse;
import com.ixlatra.service.ui.message.RestoreStartedMessage;
import com.ixlatra.service.ui.message.RestoreStatsMessage;
import com.ixlatra.service.ui.message.RestoreStoppedMessage;
import com.ixlatra.service.ui.message.ResumeSystemMessage;
import com.ixlatra.service.ui.message.SaveDestinationMessage;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.ixlatra.service.ui.message.SaveFriendMessage;
import com.ixlatra.service.ui.message.SaveFriendResponseMessage;
import com.ixlatra.service.ui.message.ScanStartedMessage;
import com.ixlatra.service.ui.message.ScanStatsMessage;
import com.ixlatra.service.ui.message.ScanStoppedMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsResultMessage;
import com.ixlatra.service.ui.message.SecurityKeyTypeRequestMessage;
import com.ixlatra.service.ui.message.SecurityKeyTypeResponseMessage;
import com.ixlatra.service.ui.message.SendNotificationRequestMessage;
import com.ixlatra.service.ui.message.SetupTwitterRequestMessage;
import com.ixlatra.service.ui.message.SetupTwitterResponseMessage;
import com.ixlatra.service.ui.message.ShutdownMessage;
import com.ixlatra.service.ui.message.SimpleRequestMessage;
import com.ixlatra.service.ui.message.SimpleResponseMessage;
import com.ixlatra.service.ui.message.SourceBackupStatsMessage;
import com.ixlatra.service.ui.message.StatusQueryMessage;
import com.ixlatra.service.ui.message.StatusResponseMessage;
import com.ixlatra.service.ui.message.StatusTrayMessage;
import com.ixlatra.service.ui.message.StopServiceMessage;
import com.ixlatra.service.ui.message.TargetComputerUsagesMessage;
import com.ixlatra.service.ui.message.TestRepeatMessage;
import com.ixlatra.service.ui.message.TrayPopupMessage;
import com.ixlatra.service.ui.message.UpdateConfigRequestMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.ixlatra.service.ui.message.UpdateLicenseMessage;
import com.ixlatra.service.ui.message.UpgradingMessage;
import com.ixlatra.service.ui.message.UseDataPasswordRequestMessage;
import com.ixlatra.service.ui.message.UseDataPasswordResponseMessage;
import com.ixlatra.service.ui.message.UserActivityMessage;
import com.ixlatra.service.ui.message.UsersMessage;
import com.ixlatra.service.ui.message.WebLoginKeyRequestMessage;
import com.ixlatra.service.ui.message.WebLoginKeyResponseMessage;
import com.ixlatra.service.upgrade.UpgradeSupport;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupSource;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.BackupTarget;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.BackupQueryErrorCode;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.config.ConfigProperties;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.CopyJob;
import com.renrilin.io.FileUtility;
import com.renrilin.io.WriteAccessTest;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.messaging.ui.IServerReceiver;
import com.renrilin.messaging.ui.UIServer;
import com.renrilin.messaging.ui.UISession;
import com.renrilin.net.ConnectivityTester;
import com.renrilin.os.DiskSpace;
import com.renrilin.os.RootPaths;
import com.renrilin.os.Volume;
import com.renrilin.os.file.MacRootRemotePath;
import com.renrilin.os.file.RemotePath;
import com.renrilin.os.mac.io.FileManager;
import com.renrilin.peer.RemotePeer;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.renrilin.utils.UniqueId;
import com.renrilin.validation.rules.EmailRule;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each UI message type has its own receiveMessage overload, and the overload taking a plain
 * Message only logs a warning for types with no handler of their own. Handlers share no
 * per-request state in fields; everything they touch is reached through app, so two requests
 * handled together see the same live config and model objects.
 */
public class UIController extends UIServer implements IServerReceiver, IModelObserver {

    private static final Logger log = Logger.getLogger(UIController.class.getName());

    // timeout and retry delay used when probing server addresses for reachability
    private static final int TEST_TIMEOUT = 500;
    private static final int TEST_RETRY = 500;

    /**
     * Owning service through which every handler reaches the backup controller, model, config,
     * peer and UI; it is fixed at construction and never null-checked.
     */
    private final CPService app;
    /**
     * Daemon timer that runs UIConnectCheckTimerTask, or null when serviceUI.connectCheck is zero
     * or negative; stop() cancels it only when it was created.
     */
    private final Timer uiCheckTimer;

    /**
     * Builds the controller with no message provider, leaving the provider choice to the UIServer
     * superclass.
     */
    public UIController(final CPService app, final ILocation location) {
        this(app, null, location);
    }

    /**
     * Observers are registered before the timer is scheduled, so model notifications can reach
     * this controller even before start() is called.
     */
    public UIController(final CPService app, final IMessageProvider messageProvider, final ILocation location) {
        super(messageProvider, null, location);
        this.app = app;
        addObservers();

        // The configured value is used both as the initial delay and as the period, in
        // milliseconds as Timer.schedule expects; for example 60000 runs the first check after 60
        // s and then every 60 s.
        final long delay = app.getConfig().serviceUI.connectCheck.getValue();
        if (delay > 0) {
            // A daemon thread, so a pending check never keeps the JVM alive after the service's
            // other threads finish.
            uiCheckTimer = new Timer("UIConnectCheck", true);
            uiCheckTimer.schedule(new UIConnectCheckTimerTask(location), delay, delay);
        } else {
            uiCheckTimer = null;
        }
    }

    /**
     * Subscribes to exactly the three models that modelChanged turns into broadcasts: alerts,
     * social network and restore queue. A model not registered here never reaches modelChanged.
     */
    public void addObservers() {
        app.getModel().getAlerts().addObserver(this);
        app.getModel().getSocial().addObserver(this);
        app.getModel().getRestoreQueue().addObserver(this);
    }

    /**
     * Request and response logging use fixed INFO prefixes so a user action and its reply can be
     * paired in the log; the response variant is public while the request variant is private.
     */
    private static void logUserActionRequest(final Message msg) {
        log.info("UserActionRequest: " + msg);
    }

    public static void logUserActionResponse(final Message msg) {
        log.info("UserActionResponse: " + msg);
    }

    @Override
    public void start() throws IOException {
        // Logged only after super.start() returns, so an IOException while binding propagates to
        // the caller and no LISTENING line is written.
        super.start();
        log.info("Interface LISTENING on " + getLocation().getFullAddress());
    }

    @Override
    public void stop() {
        // Clients are told about the shutdown before the listening socket and sessions are closed
        // by super.stop().
        sendBroadcast(new ShutdownMessage());

        try {
            // A short pause gives the ShutdownMessage time to go out before sessions close; an
            // interrupt just cuts the pause short and is otherwise ignored.
            Thread.sleep(250);
        } catch (final InterruptedException e) {
        }

        // Null when the connect check was disabled in the constructor.
        if (uiCheckTimer != null) {
            uiCheckTimer.cancel();
        }

        super.stop();
        log.info("Interface is no longer LISTENING on " + getLocation().getFullAddress());
    }

    @Override
    protected void inboundSessionCreated(final Session session) {
        // The superclass registers the session first; this override only adds a log line with the
        // session id.
        super.inboundSessionCreated(session);

        log.info("UISession Created - " + session.getSessionId());
    }

    @Override
    protected void sessionEnded(final Session session) {
        super.sessionEnded(session);

        // Session duration in milliseconds from the session's start time; for a session started at
        // 1,000 ms and ended at 61,000 ms this gives 60,000 ms, logged as a readable elapsed time.
        final long dur = Time.getNowInMillis() - session.getStartedTime();
        log.info("UISession Ended after " + Time.getElapsedTimeString(dur) + " - " + session.getSessionId());
        // The auto.idle command runs each time any UI session ends, whichever client it belonged
        // to.
        app.runCommand("auto.idle");
    }

    private BackupController getBackupController() {
        // Narrows app.getBackup() to the concrete controller; a ClassCastException is thrown if
        // the service's backup object is of another type. Some handlers call
        // app.getBackupController() directly instead.
        return (BackupController) app.getBackup();
    }

    //---------------------------------------------------------------------
    // Broadcast to UI

    public void sendBackupStarted(final BackupEntity backupSession) {
        // The started, stopped and completed broadcasts for backups, and the started broadcast for
        // restores, all carry source id, target id and the entity's isBackupTarget flag taken from
        // the entity at call time.
        sendBroadcast(new BackupStartedMessage(backupSession.getSourceId(), backupSession.getTargetId(), backupSession.isBackupTarget()));
    }

    public void sendBackupStopped(final BackupEntity backupSession) {
        sendBroadcast(new BackupStoppedMessage(backupSession.getSourceId(), backupSession.getTargetId(), backupSession.isBackupTarget()));
    }

    public void sendBackupCompleted(final BackupEntity backupSession) {
        sendBroadcast(new BackupCompletedMessage(backupSession.getSourceId(), backupSession.getTargetId(), backupSession.isBackupTarget()));
    }

    public void sendRestoreStarted(final BackupEntity backupSession) {
        sendBroadcast(new RestoreStartedMessage(backupSession.getSourceId(), backupSession.getTargetId(), backupSession.isBackupTarget()));
    }

    public void sendRestoreStopped(final BackupEntity backupSession, final RestoreStats restoreStats, final RestoreJob job) {
        // Unlike the other lifecycle broadcasts, the restore-stopped message carries the restore
        // stats and job instead of the isBackupTarget flag.
        sendBroadcast(new RestoreStoppedMessage(backupSession.getSourceId(), backupSession.getTargetId(), restoreStats, job));
    }

    public void sendComputerConnected(final long uid) {
        // Computers are identified to the UI by their uid.
        sendBroadcast(new ComputerConnectedMessage(uid));
    }

    public void sendComputerDisconnected(final long uid, final IComputer.DisconnectedCode disconnectedCode, final long nextRetryTime) {
        // The disconnect code and the next retry time let the UI show why and when a reconnect is
        // due.
        sendBroadcast(new ComputerDisconnectedMessage(uid, disconnectedCode, nextRetryTime));
    }

    public void sendComputerUnauthorized(final long uid) {
        sendBroadcast(new ComputerUnauthorizedMessage(uid));
    }

    public void sendScanStarted() {
        // Scan stats are read from the backup paths manager at the moment of broadcast, so the
        // message carries the state current when the scan starts or stops.
        final ScanStats scanStats = app.getBackupController().getBackupPathsManager().getScanStats();
        sendBroadcast(new ScanStartedMessage(scanStats));
    }

    public void sendScanStopped() {
        final ScanStats scanStats = app.getBackupController().getBackupPathsManager().getScanStats();
        sendBroadcast(new ScanStoppedMessage(scanStats));
    }

    public void sendBackupStatsSummary() {
        // Guarded by isSession(), so the summary is only computed and sent when that returns true;
        // the other broadcasts in this group are sent unconditionally.
        if (isSession()) {
            final BackupStatsSummary bss = app.getBackupController().getBackupStatsSummary();
            sendBroadcast(new BackupStatsSummaryMessage(bss));
        }
    }

    public void sendActionCompleted(final Class actionType) {
        // The payload is the request's class; GetComputersMessage uses this as the last message of
        // its reply sequence.
        sendBroadcast(new ActionCompletedMessage(actionType));
    }

    public void sendConnectionDiscoveryStatus(final IMessage request, final ConnectionDiscoveryStatus status) {
        // The status argument is only a fallback: when the peer has a ConnectionDiscoveryClient,
        // its current status replaces the argument. Callers passing null, as the
        // GetComputersMessage handler does, get a message only when such a client exists and
        // returns a non-null status.
        ConnectionDiscoveryStatus statusToSend = status;
        final ConnectionDiscoveryClient cdc = app.getPeer().getConnectionDiscoveryClient();
        if (cdc != null) {
            statusToSend = cdc.getStatus();
        }
        if (statusToSend != null) {
            sendMessage(request, new ConnectionDiscoveryStatusMessage(statusToSend));
        }
    }

    //-----------------------------------------------------------------------------
    // Receive Messages from UI Client

    public void receiveMessage(final Message message) {
        // Fallback for message types with no dedicated overload: only a warning is logged and no
        // reply is sent.
        log.warning("ServerMessageReceiver: unhandled message=" + message);
    }

    public void receiveMessage(final ResumeSystemMessage message) {
        logEntering(message);
        logUserActionRequest(message);
        // Resumes the whole system; no reply is sent, clients learn of the change through later
        // broadcasts.
        getBackupController().resumeSystem();
    }

    public void receiveMessage(final PauseSystemMessage message) {
        logEntering(message);
        logUserActionRequest(message);
        // Minutes are converted to milliseconds; the long literal makes the product a long, so for
        // example 30 minutes becomes 1,800,000 ms and large minute counts do not overflow an int.
        final long durationInMillis = message.getMinutes() * 60000L;
        getBackupController().pauseSystem(durationInMillis);
    }

    public void receiveMessage(final PauseBackupMessage message) {
        logEntering(message);
        logUserActionRequest(message);
        final long guid = message.getGuid();
        final long resumeTime = message.getResumeTime();

        // Shared with other callers; the message is passed through only so the reply can be
        // addressed to the requester.
        pauseBackupTarget(guid, resumeTime, message);
    }

    /**
     * Sets a target's resume time, then either stops its backup or asks for it to be started
     * depending on isPaused(). An unknown guid does nothing at all, with no config change and no
     * reply.
     */
    public void pauseBackupTarget(final long guid, final long resumeTime, final IMessage message) {
        final BackupTarget target = getBackupController().getBackupTarget(guid);
        if (target != null) {

            final BackupStats stats = target.getStats();
            // The resume time is stored on the stats before isPaused() is read below.
            stats.setResumeTime(resumeTime);

            // Cleared before the branch, so a pause leaves no requested target while the
            // full-speed branch sets this target as the requested one.
            getBackupController().setRequestedBackupTarget(null);

            if (stats.isPaused()) {
                // Paused: the running backup is stopped with the PAUSED code.
                target.stopBackup(BackupStopCode.PAUSED);
            } else { // !paused (full speed)
                // ask for this target to be started
                getBackupController().setRequestedBackupTarget(guid);
                // Scheduled files are flushed with a 30000L argument so the requested target has
                // work queued.
                getBackupController().getBackupPathsManager().flushScheduledFiles(30000L);
            }

            // make sure any changes to isPaused() are seen...
            getBackupController().wakeupSelector(WakeupCode.PauseBackup);

            // store to config...
            final ComputerConfig cc = app.getConfig().socialNetwork.computerConfigs.get(guid);
            cc.resumeTime.setValue(resumeTime);
            app.saveConfig();

            // send response
            final BackupStatsMessage response = new BackupStatsMessage(stats);
            sendMessage(message, response);
        }
    } // pauseBackupTarget

    public void receiveMessage(final GetRootPathsMessage message) {
        logUserActionRequest(message);

        // Roots come back as a map keyed by compare path; only the values are sent.
        final Map<String, RemotePath> rootPaths = getRootPaths();

        final GetRootPathsResponseMessage response = new GetRootPathsResponseMessage(rootPaths.values());
        logUserActionResponse(response);
        sendResponse(message, response);
    }

    /**
     * Builds a sorted map of root paths: first every mounted volume marked as existing, then the
     * roots of top-level backup paths that are not mounted, marked as not existing. The TreeMap
     * keeps the reply ordered by compare path.
     */
    public Map<String, RemotePath> getRootPaths() {
        final Map<String, RemotePath> rootPaths = new TreeMap<String, RemotePath>();

        final List<Volume> rootFiles = RootPaths.getRootFiles();
        final boolean isMac = SystemProperties.isOs(Os.Macintosh);

        for (final Volume rootFile : rootFiles) {
            // On a Mac each volume is represented by its name together with its root directory;
            // elsewhere the root directory's absolute path is used as a directory path.
            final RemotePath path = isMac
                            ? new MacRootRemotePath(rootFile.getName(), rootFile.getRootDir())
                            : new RemotePath(rootFile.getRootDir().getAbsolutePath(), true);
            path.setExists(true);
            // Keyed by compare path so a later entry with the same compare path replaces an
            // earlier one, and so the lookup against backup roots below uses the same form.
            rootPaths.put(path.getComparePath(), path);
        }

        // Include the root elements from the backupPathSet even if they don't
        // exist, if not already included
        final PathSet backupPaths = app.getConfig().serviceBackup.backup.backupPaths.pathSet.getValue();
        // The backup path set must be configured; the assert only fires when assertions are
        // enabled.
        assert backupPaths != null;
        final Collection<Path> paths = backupPaths.getTopLevelPaths();

        for (final Path p : paths) {
            // Each top-level backup path is reduced to its root so that, for example, a backup of
            // a folder on an unmounted volume still shows that volume in the UI.
            final String root = getRoot(p.getComparePath());
            if (!rootPaths.containsKey(root)) {
                // path does not exist
                final RemotePath path = new RemotePath(root, true);
                path.setExists(false);
                rootPaths.put(root, path);
            }
        }

        return rootPaths;
    } // getRootPaths

    /**
     * Returns the root prefix of a compare path, including its trailing slash, or null for an
     * empty value. A path under /volumes/ (checked case-insensitively) keeps the volume folder:
     * /Volumes/Backup/docs gives /Volumes/Backup/. Any other path is cut after its first slash:
     * /Users/bob gives /, and c:/data gives c:/.
     */
    private static String getRoot(final String fullPath) {
        if (!LangUtils.hasValue(fullPath)) {
            return null;
        }

        // The prefix is matched in lower case so /Volumes/ and /volumes/ are treated alike; the
        // substring is taken from the original so the returned root keeps its case.
        if (fullPath.toLowerCase().startsWith("/volumes/")) {
            final int index = fullPath.indexOf('/', "/volumes/".length());
            // A volume path with no slash after the volume name, such as /Volumes/Backup, falls
            // through to the general rule and returns /.
            if (index > 0) {
                final String root = fullPath.substring(0, index + 1);
                return root;
            }
        }

        // The assert documents that every compare path contains a slash; with assertions off, a
        // path without one gives index -1 and an empty root.
        final int index = fullPath.indexOf('/');
        assert (index >= 0);

        final String root = fullPath.substring(0, index + 1);
        return root;
    } // getRoot

    public void receiveMessage(final GetChildrenPathsMessage message) {
        logEntering(message);
        logUserActionRequest(message);

        // The assert only fires with assertions enabled; getChildrenPaths also handles a null
        // parent by returning an empty map.
        final Path parent = message.getParentPath();
        assert (parent != null);
        final Map<String, RemotePath> childrenPaths = getChildrenPaths(parent);
        sendResponse(message, new GetChildrenPathsResultMessage(childrenPaths.values()));
    }

    /**
     * Merges two sources of children for one folder: what the file system lists now, marked as
     * existing, and ancestors of selected backup paths that sit directly under this folder, marked
     * as not existing. The HashMap is keyed by compare path, so the reply order is unspecified.
     */
    public Map<String, RemotePath> getChildrenPaths(final Path parent) {
        final Map<String, RemotePath> childrenPaths = new HashMap<String, RemotePath>();

        if (parent == null) {
            log.warning("UIController.getChildrenPaths(): null parent received");
            return childrenPaths;
        }

        // Get all file system children
        final File file = new File(parent.getSafePath());
        if (file.exists() && file.canRead()) {
            // Paths are keyed by their comparePath.

            assert (file != null);
            assert (file.isDirectory());
            // listFiles returns null when the folder cannot be listed, which the check below turns
            // into no children.
            final File[] children = file.listFiles();

            if (children != null) {
                for (final File child : children) {
                    final RemotePath childPath = new RemotePath(child);
                    childPath.setExists(true);
                    childrenPaths.put(childPath.getComparePath(), childPath);
                }
            }
        }

        // Now include paths that are in the backupPathSet regardless of if they
        // exist
        final PathSet backupPaths = app.getConfig().serviceBackup.backup.backupPaths.pathSet.getValue();
        assert backupPaths != null;
        // Only when this folder is an ancestor of the backup path set can any selected path lie
        // beneath it, so the walk is skipped otherwise.
        if (backupPaths.isParentOfPathSet(parent.getComparePath(), true)) {
            final Collection<Path> paths = backupPaths.getAllSelectedPaths();
            for (final Path p : paths) {
                // Climbs from each selected path toward the root until it finds the ancestor whose
                // parent is this folder. For parent /Users and selected /Users/bob/docs/a.txt the
                // walk visits a.txt, then docs, then bob; bob's parent is /Users, so bob is the
                // child added.
                Path currentPath = p;
                while (currentPath != null) {
                    if (parent.getComparePath().equals(currentPath.getParentPath())) {
                        // check if already exists
                        if (!childrenPaths.containsKey(currentPath.getComparePath()) && !childrenPaths.containsKey(currentPath.getComparePath() + "/")) {
                            final RemotePath remotePath = new RemotePath(currentPath.getComparePath(), currentPath.isDirectory());
                            remotePath.setExists(false);
                            childrenPaths.put(remotePath.getComparePath(), remotePath);
                        } // else we already added it & we prefer the exists version
                        // Stops at the first ancestor that matches, since no higher ancestor can
                        // also be a direct child of the same folder.
                        break;
                    }
                    // A path with no parent ends the walk without a match, which happens for
                    // selected paths outside this folder's subtree.
                    if (!LangUtils.hasValue(currentPath.getParentPath())) {
                        currentPath = null;
                    } else {
                        // Ancestors are always built as directories.
                        currentPath = new Path(currentPath.getParentPath(), true);
                    }
                }
            }
        }

        return childrenPaths;
    } // getChildrenPaths

    public void receiveMessage(final GetChildrenFileVersionsMessage message) {
        logEntering(message);
        logUserActionRequest(message);

        // A query whose target id equals this computer's guid is answered from a local
        // BackupSource and replied to here; any other target id goes to a BackupTarget, whose call
        // returns nothing here, so on success nothing is sent from this method for remote targets.
        final BackupController bc = getBackupController();
        final BackupQueryData backupQueryData = message.getBackupQueryData();
        try {
            if (backupQueryData.getTargetId() == app.getGuid()) {
                // restoring from a backup source
                final BackupSource source = bc.getBackupSource(backupQueryData.getBackupId());
                if (source != null) {
                    final SecureFileVersionSet set = source.getChildrenFileVersions(backupQueryData);
                    sendChildrenFileVersions(backupQueryData, set);
                } else {
                    // source may have been removed and client not aware of this
                    backupQueryData.setErrorCode(BackupQueryErrorCode.SEVERE);
                    log.severe("No source! - " + backupQueryData);
                }
            } else {
                // restoring from a remote target
                final BackupTarget target = bc.getBackupTarget(backupQueryData.getTargetId());
                if (target != null) {
                    target.getChildrenFileVersions(backupQueryData);
                } else {
                    // target may have been removed and client not aware of this
                    backupQueryData.setErrorCode(BackupQueryErrorCode.SEVERE);
                    log.severe("No target! - " + backupQueryData);
                }
            }
        } catch (final IOException e) {
            // An IOException is recorded as an error code on the query data and handled the same
            // way as a missing source.
            backupQueryData.setErrorCode(BackupQueryErrorCode.IO_EXCEPTION);
            log.log(Level.WARNING, "IOException getting child file versions - backupQueryData=" + backupQueryData, e);
        }
        // Any error, including one the source or target call set on the query data, results in an
        // empty set being broadcast.
        if (backupQueryData.hasError()) {
            // currently we handle errors by not allowing them to show up on the restore page
            sendChildrenFileVersions(backupQueryData, new SecureFileVersionSet());
        }
    } // receiveMessage(GetChildrenFileVersionsMessage)

    public void sendChildrenFileVersions(final BackupQueryData backupQueryData, final SecureFileVersionSet fileVersionSet) {
        log.entering("UIController", "sendChildrenFileVersions", fileVersionSet);
        // Results are broadcast to every session rather than replied to the requester; the query
        // data travels with the result so clients can match it to their request.
        sendBroadcast(new GetChildrenFileVersionsResultMessage(backupQueryData, fileVersionSet));
    }

    public void receiveMessage(final SearchFileVersionsMessage message) {
        logEntering(message);
        logUserActionRequest(message);

        final BackupController bc = getBackupController();
        final BackupQueryData backupQueryData = message.getBackupQueryData();
        final String searchRegex = message.getSearchRegex();
        // The message's private key is the key for a Blowfish128 cipher that the source or target
        // uses to search, alongside the regular expression.
        final byte[] key = message.getPrivateKey();
        // The assert runs only with assertions enabled; otherwise a null key goes straight to the
        // Blowfish128 constructor.
        assert key != null : SearchFileVersionsMessage.class.getSimpleName() + " should always pass a key.";
        // The cipher is built outside the try block, so an exception from its constructor leaves
        // this handler instead of becoming an error code.
        final Blowfish128 cipher = new Blowfish128(key);
        try {
            if (backupQueryData.getTargetId() == app.getGuid()) {
                // restoring from a backup source
                final BackupSource source = bc.getBackupSource(backupQueryData.getBackupId());
                if (source != null) {
                    final SecureFileVersionSet fileVersionSet = source.searchFileVersions(backupQueryData, searchRegex, cipher);
                    sendSearchFileVersions(backupQueryData, fileVersionSet);
                } else {
                    // source may have been removed and client not aware of this
                    backupQueryData.setErrorCode(BackupQueryErrorCode.SEVERE);
                    log.severe("No source! - " + backupQueryData);
                }
            } else {
                // restoring from a remote target
                final BackupTarget target = bc.getBackupTarget(backupQueryData.getTargetId());
                if (target != null) {
                    target.searchFileVersions(backupQueryData, searchRegex, cipher);
                } else {
                    // target may have been removed and client not aware of this
                    backupQueryData.setErrorCode(BackupQueryErrorCode.SEVERE);
                    log.severe("No target! - " + backupQueryData);
                }
            }
        } catch (final CryptoException e) {
            // Crypto failures get their own error code, distinct from I/O failures; both lead to
            // an empty result below.
            backupQueryData.setErrorCode(BackupQueryErrorCode.CRYPTO_EXCEPTION);
            log.log(Level.WARNING, "CryptoException searching file versions - searchRegex=" + searchRegex + ", backupQueryData=" + backupQueryData, e);
        } catch (final IOException e) {
            backupQueryData.setErrorCode(BackupQueryErrorCode.IO_EXCEPTION);
            log.log(Level.WARNING, "IOException searching file versions - searchRegex=" + searchRegex + ", backupQueryData=" + backupQueryData, e);
        }

        // As for the other queries, an error means an empty result is broadcast in place of the
        // search result.
        if (backupQueryData.hasError()) {
            // currently we handle errors by not allowing them to show up on the restore page
            sendSearchFileVersions(backupQueryData, new SecureFileVersionSet());
        }
    } // receiveMessage(SearchFileVersionsMessage)

    public void sendSearchFileVersions(final BackupQueryData backupQueryData, final SecureFileVersionSet fileVersionSet) {
        log.entering("UIController", "sendSearchFileVersions", fileVersionSet);
        sendBroadcast(new SearchFileVersionsResultMessage(backupQueryData, fileVersionSet));
    }

    public void receiveMessage(final GetAllVersionsMessage message) {
        logEntering(message);
        logUserActionRequest(message);

        // Same local-versus-remote split as the other restore queries: local sources reply here,
        // remote targets answer asynchronously with nothing sent here on success.
        final BackupController bc = getBackupController();
        final BackupQueryData backupQueryData = message.getBackupQueryData();
        try {
            if (backupQueryData.getTargetId() == app.getGuid()) {
                // restoring from a backup source
                final BackupSource source = bc.getBackupSource(backupQueryData.getBackupId());
                if (source != null) {
                    final VersionSet set = source.getAllVersions(backupQueryData);
                    sendAllVersions(backupQueryData, set);
                } else {
                    // source may have been removed and client not aware of this
                    backupQueryData.setErrorCode(BackupQueryErrorCode.SEVERE);
                    log.severe("No source! - " + backupQueryData);
                }
            } else {
                // restoring from a remote target
                final BackupTarget target = bc.getBackupTarget(backupQueryData.getTargetId());
                if (target != null) {
                    target.getAllVersions(backupQueryData);
                } else {
                    // target may have been removed and client not aware of this
                    backupQueryData.setErrorCode(BackupQueryErrorCode.SEVERE);
                    log.severe("No target! - " + backupQueryData);
                }
            }
        } catch (final IOException e) {
            backupQueryData.setErrorCode(BackupQueryErrorCode.IO_EXCEPTION);
            log.log(Level.WARNING, "IOException getting all versions - backupQueryData=" + backupQueryData, e);
        }
        // An error produces an empty VersionSet so the UI gets a result it can match to the query.
        if (backupQueryData.hasError()) {
            // currently we handle errors by not allowing them to show up on the restore page
            sendAllVersions(backupQueryData, new VersionSet());
        }
    } // receiveMessage(GetAllVersionsMessage)

    public void sendAllVersions(final BackupQueryData backupQueryData, final VersionSet versionSet) {
        log.entering("UIController", "sendAllVersions", versionSet);
        sendBroadcast(new GetAllVersionsResultMessage(backupQueryData, versionSet));
    }

    public void receiveMessage(final GetFileContentsMessage message) {
        logEntering(message);
        logUserActionRequest(message);

        // Same local-versus-remote split as the other restore queries; only the local branch sends
        // contents from this method.
        final BackupController bc = getBackupController();
        final BackupQueryData backupQueryData = message.getBackupQueryData();
        try {
            if (backupQueryData.getTargetId() == app.getGuid()) {
                // restoring from a backup source
                final BackupSource source = bc.getBackupSource(backupQueryData.getBackupId());
                if (source != null) {
                    final FileContents contents = source.getFileContents(backupQueryData);
                    sendFileContents(backupQueryData, contents);
                } else {
                    // source may have been removed and client not aware of this
                    backupQueryData.setErrorCode(BackupQueryErrorCode.SEVERE);
                    log.severe("No source! - " + backupQueryData);
                }
            } else {
                // restoring from a remote target
                final BackupTarget target = bc.getBackupTarget(backupQueryData.getTargetId());
                if (target != null) {
                    target.getFileContents(backupQueryData);
                } else {
                    // target may have been removed and client not aware of this
                    backupQueryData.setErrorCode(BackupQueryErrorCode.SEVERE);
                    log.severe("No target! - " + backupQueryData);
                }
            }
        } catch (final IOException e) {
            backupQueryData.setErrorCode(BackupQueryErrorCode.IO_EXCEPTION);
            log.log(Level.WARNING, "IOException getting file contents - backupQueryData=" + backupQueryData, e);
        }
        // The empty FileContents is built with the query's file id so the UI can tie the empty
        // answer to the file it asked for.
        if (backupQueryData.hasError()) {
            // currently we handle errors by not allowing them to show up on the restore page
            sendFileContents(backupQueryData, new FileContents(backupQueryData.getFileId()));
        }
    } // receiveMessage(GetFileContentsMessage)

    public void sendFileContents(final BackupQueryData backupQueryData, final FileContents contents) {
        log.entering("UIController", "sendFileContents", contents);
        sendBroadcast(new GetFileContentsResultMessage(backupQueryData, contents));
    }

    public void receiveMessage(final StatusQueryMessage message) {
        logEntering(message);
        logUserActionRequest(message);

        // The authority object is read once and may be changed in place by useMachineUsername
        // below.
        AuthorityLocation serviceAuthority = app.getConfig().servicePeer.authority.getValue();

        // Store the APP_CODE in the session so the exit handling knows
        // which client is disconnecting
        message.getSession().put(UISession.Property.APP_CODE, message.getAppCode());
        // The constant is compared first so a session with no app code does not throw.
        if ("CPD".equals(message.getAppCode())) {
            // we ACK that the user has dismissed the red alert icon
            app.getModel().getAlerts().clearNewAlert();
            app.getModel().save();
        }

        // storeUserHome reports whether the stored home changed, and the config is only saved when
        // it did.
        final boolean saveConfig = app.storeUserHome(message.getUserHome());
        if (saveConfig) {
            app.getConfig().save();
        }
        if (Authorizer.isAutoRegister()) {
            // must always have current machine username, in case it has changed
            final boolean changed = serviceAuthority.useMachineUsername(message.getUserName());
            // A changed machine username is saved in the config, copied to this computer's user
            // and saved in the model, so both stores hold the same name.
            if (changed) {
                app.getConfig().save();
                app.getMyUser().setUsername(serviceAuthority.getUsername());
                app.getModel().save();
            }

            log.info("AutoRegister at CPD launch...");
            // With auto-registration on, registration is attempted on every status query, not just
            // the first one.
            Authorizer.autoRegister();
        }

        // The session records which client interface it serves; with no type set, no status reply
        // is sent and only a warning is logged.
        final Class cl = (Class) message.getSession().get(UISession.Property.MESSAGE_TYPE_KEY);
        if (cl != null) {
            // Two reply shapes depending on the session's message-type class: the full
            // StatusResponseMessage or the short StatusTrayMessage; any other class gets no reply.
            if (cl.isAssignableFrom(IServiceMessage.class)) {
                final ServiceConfig conf = app.getConfig();
                final boolean channelPartner = conf.channelPartner.getValue();
                String password = null;
                final boolean autoLogin = conf.serviceUI.autoLogin.getValue();
                final boolean loginDeferred = app.getModel().isLdapAndLoginDeferred();
                // The stored password hash is only sent back for auto-login when auto-login is
                // enabled and an LDAP login is not deferred; otherwise the response carries null.
                if (autoLogin && loginDeferred == false) {
                    password = conf.serviceUI.autoLoginPasswordHash.getValue();
                }
                final User user = app.getMyUser();

                // Built with updateConfigPassword false, so the client is not asked to update its
                // stored config password on a plain status query.
                final UpdateLicenseMessage licMsg = buildLicenseMessage(false);

                final StatusResponseMessage response = new StatusResponseMessage(user, serviceAuthority, channelPartner, app.isUpgrading(),
                    password, licMsg, conf.serviceUI.getLocale().toString(), conf.servicePeer.centralConfig.websiteHost.getValue());
                sendResponse(message, response);
                logUserActionResponse(response);
            } else if (cl.isAssignableFrom(ITrayMessage.class)) {
                // Tray clients only get the authorization flag, the upgrading flag and the
                // application's base name.
                final StatusTrayMessage response = new StatusTrayMessage(app.getModel().isAuthorized(), app.isUpgrading(), CPService.getAppBaseName());
                sendResponse(message, response);
            } else {
                log.log(Level.WARNING, "Unknown message type, " + cl.getName());
            }
        } else {
            log.log(Level.WARNING, "No message type set.");
        }
    } // receiveMessage

    public void receiveMessage(final AddRestoreMessage message) {
        logEntering(message);
        logUserActionRequest(message);

        // Errors accumulate on the response and decide whether the job is queued; any unexpected
        // Throwable adds a SYSTEM error, and the response is sent in every case.
        final AddRestoreResponseMessage response = new AddRestoreResponseMessage();

        try {
            final RestoreJob job = message.getJob();
            long freeSpace = 0;

            // The space and write checks run only when a restore path is set; a job without one is
            // queued unchecked.
            if (LangUtils.hasValue(job.getRestorePath())) {
                final File location = new File(job.getRestorePath());
                final long bytes = job.getNumBytesToRestore();

                freeSpace = DiskSpace.getFreeSpace(location);
                // For example, 2 GB to restore with 1 GB free adds NO_SPACE and the job is not
                // queued; with enough space the folder must also pass a write test.
                if (freeSpace >= bytes) {
                    try {
                        // Now test for write permissions
                        final WriteAccessTest writeTest = new WriteAccessTest(location.getAbsolutePath());
                        writeTest.performTest();
                    } catch (final Throwable e) {
                        // Any failure of the write test, whatever its type, is reported as
                        // READ_ONLY.
                        response.addError(CPErrors.Restore.READ_ONLY, new String[] {});
                    }

                } else {
                    log.log(Level.WARNING, "Unable to restore to " + location.getAbsolutePath()
                        + ", not enough space available (size="
                        + Formatter.getFileSizeString(bytes) + ", available="
                        + Formatter.getFileSizeString(freeSpace) + ").");
                    response.addError(CPErrors.Restore.NO_SPACE, new String[] {});
                }
            }

            // Only a job with no errors is handed to the backup controller.
            if (response.isSuccess()) {
                getBackupController().addRestore(job);
            }

        } catch (final Throwable e) {
            log.log(Level.WARNING, "Unable to start restore. " + e.getMessage(), e);
            response.addError(CPErrors.Global.SYSTEM, new String[] {});
        }

        sendMessage(message, response);
        logUserActionResponse(response);
    } // receiveMessage(AddRestoreMessage)

    public void receiveMessage(final ControlRestoreMessage message) {
        logEntering(message);
        logUserActionRequest(message);

        // Each known action maps to one call on the backup controller by restore id; no reply is
        // sent.
        if (message.getAction().equals(ControlRestoreMessage.Action.REMOVE)) {
            app.getBackupController().removeRestore(message.getRestoreId());
        } else if (message.getAction().equals(ControlRestoreMessage.Action.START)) {
            app.getBackupController().startRestore(message.getRestoreId());
        } else if (message.getAction().equals(ControlRestoreMessage.Action.STOP)) {
            app.getBackupController().stopRestore(message.getRestoreId());
        } else {
            // An unknown action trips the assert only when assertions are enabled; otherwise it is
            // silently ignored.
            assert (false);
        }
    } // receiveMessage(ControlRestoreMessage)

    public void receiveMessage(final GetComputersMessage message) {
        logEntering(message);

        // The reply is a fixed sequence: users, computers, usage data and resent backup messages,
        // then the discovery status if available, and finally ActionCompleted naming this
        // request's class so the client knows the sequence has ended.
        sendSocial(message);
        sendConnectionDiscoveryStatus(message, null);
        sendActionCompleted(message.getClass());
    } // receiveMessage(GetComputersMessage)

    /**
     * Sends the social snapshot as users, then computers, then target usages, then any backup
     * messages the controller resends. A null request is passed by modelChanged, and the same
     * sendMessage(null, ...) form is used elsewhere to push to the UI without a request.
     */
    private void sendSocial(final IMessage request) {
        final SocialNetworkModel social = app.getModel().getSocial();

        final List<User> users = social.getUsers();
        // User id 0 is sent when this computer has no user.
        final int userId = app.getMyUser() != null ? app.getMyUser().getUserId() : 0;
        final UsersMessage response1 = new UsersMessage(userId, users);
        sendMessage(request, response1);

        final List<Computer> computers = social.getComputers();
        // Before sending, each computer is filled in from live peer state: connected time,
        // disconnect code and next reconnect time.
        for (final Computer c : computers) {
            final long connectedTimeInMillis = app.getPeer().getConnectedTimeInMillis(c.getGuid());
            c.setConnectedTimeInMillis(connectedTimeInMillis);

            final IComputer.DisconnectedCode disconnected = app.getPeer().getDisconnectedCode(c.getGuid());
            c.setDisconnectedCode(disconnected);

            c.setReconnectTime(app.getPeer().getNextRetryTime(c.getGuid()));

            // send the privateKeyChecksum for self computer
            final BackupController bc = app.getBackupController();
            // Only this computer's own entry gets a private-key checksum, and only when it has
            // none yet.
            if (c.isSelf() && c.getPrivateKeyChecksum() == null) {
                final MD5Value md5 = bc.findPrivateKeyChecksum(c.getGuid());
                c.setPrivateKeyChecksum(md5);
            }
        }
        final ComputersMessage response2 = new ComputersMessage(computers, true);
        sendMessage(request, response2);

        final List<TargetComputerUsage> targetComputerUsages = social.getTargetComputerUsages();
        final TargetComputerUsagesMessage response3 = new TargetComputerUsagesMessage(targetComputerUsages);
        sendMessage(request, response3);

        // Lets the backup controller repeat its own state messages to the same requester or
        // broadcast.
        getBackupController().resendMessages(request);
    } // sendSocial

    public void receiveMessage(final GetHistoryLogMessage message) {
        logEntering(message);
        logUserActionRequest(message);

        final String pattern = app.getConfig().historyLog.getPattern();
        // The history file is located from the configured pattern; its name, existence, length and
        // path are logged before reading.
        final File file = HistoryLogger.getFile(pattern);
        log.info(String.format("Retrieve History; file=%1$s, exists=%2$b, length=%3$d, path=%4$s", file.getName(), file.exists(), file.length(),
            file.getPath()));
        byte[] historyBytes;
        try {
            historyBytes = FileUtility.readBytes(file.getAbsolutePath());
        } catch (final FileNotFoundException e) {
            historyBytes = new byte[0];
        } catch (final IOException e) {
            log.log(Level.WARNING, e.toString(), e);
            historyBytes = new byte[0];
        }

        final GetHistoryLogResponseMessage response = new GetHistoryLogResponseMessage(historyBytes);
        sendResponse(message, response);
        logUserActionResponse(response);
    }

    public void receiveMessage(final GetScanStatsMessage message) {
        logEntering(message);

        final ScanStats scanStats = getBackupController().getBackupPathsManager().getScanStats();
        // With no scan stats available, only a warning is logged and the request gets no reply.
        if (scanStats != null) {
            sendScanStats(message, scanStats);
        } else {
            log.warning("No scan stats!");
        }
    }

    public void sendScanStats(final IMessage message, final ScanStats scanStats) {
        sendMessage(message, new ScanStatsMessage(scanStats));
    }

    public void receiveMessage(final GetBackupStatsMessage message) {
        logEntering(message);

        // A positive target id asks for one target; an unknown target is logged at FINER and gets
        // no reply. Zero or a negative id asks for all targets, each sent as its own message.
        if (message.getTargetId() > 0) {
            final BackupTarget target = getBackupController().getBackupTarget(message.getTargetId());
            if (target == null) {
                log.finer("Unable to get backup stats, unknown targetId=" + message.getTargetId() + ". ");
                return;
            }
            sendBackupStats(message, target);
        } else {
            // send all
            final List targets = getBackupController().getBackupTargets();
            for (final Iterator iter = targets.iterator(); iter.hasNext();) {
                final BackupTarget target = (BackupTarget) iter.next();
                sendBackupStats(message, target);
            }
        }
    }

    /**
     * Pushes stats for every backup entity without a request, one message per entity.
     */
    public void sendAllBackupStats() {
        final List<BackupEntity> entities = app.getBackup().getBackupEntities();
        for (final BackupEntity entity : entities) {
            sendBackupStats(null, entity);
        }
    }

    public void sendBackupStats(final IMessage message, final BackupEntity entity) {
        final BackupStats stats = entity.getStats();
        // The message is the entity's current stats object; a null request means it is pushed
        // rather than replied to.
        sendMessage(message, new BackupStatsMessage(stats));
    }

    public void receiveMessage(final GetSourceBackupStatsMessage message) {
        logEntering(message);

        // Same rules as the target stats request: a positive id returns one source or nothing, and
        // zero or negative returns every source, one reply each.
        final long sourceId = message.getSourceId();
        if (sourceId > 0) {
            final BackupSource source = getBackupController().getBackupSource(sourceId);
            if (source == null) {
                log.finer("Unable to get backup stats, unknown sourceId=" + sourceId + ". ");
                return;
            }
            final BackupStats stats = source.getStats();
            sendResponse(message, new SourceBackupStatsMessage(stats));
        } else {
            // send all
            final List targets = getBackupController().getBackupSources();
            for (final Iterator iter = targets.iterator(); iter.hasNext();) {
                final BackupSource source = (BackupSource) iter.next();
                final BackupStats stats = source.getStats();
                sendResponse(message, new SourceBackupStatsMessage(stats));
            }
        }
    }

    public void receiveMessage(final GetBackupStatsSummaryMessage message) {
        logEntering(message);
        // The summary is computed on each request.
        sendResponse(message, new BackupStatsSummaryMessage(getBackupController().getBackupStatsSummary()));
    }

    public void receiveMessage(final LoginRequestMessage msg) {
        logEntering(msg);
        logUserActionRequest(msg);

        // A response with no errors counts as success; the finally block uses that to decide
        // whether to store the auto-login hash.
        final LoginResponseMessage response = new LoginResponseMessage();

        try {
            // If register==TRUE && msg.registrationKey is missing then get from
            // the user config
            if (msg.isRegister() && !LangUtils.hasValue(msg.getRegistrationKey())) {
                // A registration with no key falls back to the key in the configured authority.
                final String regKey = app.getConfig().servicePeer.authority.getValue().getRegistrationKey();
                msg.setRegistrationKey(regKey);
                log.finer("LoginRequest: Set registration key from config if not given by user. regKey=" + regKey);
            }

            // While upgrading, no login is attempted and UPGRADING is returned.
            if (app.isUpgrading()) {
                response.addError(CPErrors.Global.UPGRADING, new String[] {});
                log.finer("LoginRequest: Upgrading");
                sendResponse(msg, response);
                return;
            }

            // Quick Client Side Validation
            final String username = msg.getUsername();
            // Validation failures throw, and the catch below turns them into a SYSTEM error, so
            // the client never sees which field failed.
            if (!LangUtils.hasValue(username) || !LangUtils.hasValue(msg.getPassword())) {
                throw new RuntimeException("Missing username or password, CPD should have done validation. " + msg);
            }
            // Email format and first and last names are only enforced for registrations when the
            // config's channelPartner flag is false.
            if (msg.isRegister()) {
                if (!app.getConfig().channelPartner.getValue()) {
                    // Don't do email check or first and last name check until its confirmed non-CP environment.
                    // The CP environment should't even be using the registration form.
                    if (LangUtils.hasValue(username)
                        && !EmailRule.isValidEmail(username)) {
                        throw new RuntimeException("Invalid email, CPD should have done validation. " + msg);
                    }
                    if (!LangUtils.hasValue(msg.getFirstName()) || !LangUtils.hasValue(msg.getLastName())) {
                        throw new RuntimeException("Missing first or last name, CPD should have done validation. " + msg);
                    }
                }
            }

            // Quick Client Side Password Check
            if (app.getModel().isAuthorized() && LangUtils.hasValue(app.getModel().getPassword())) {
                log.finer("LoginRequest: Trying to login without CPC; we are authorized and have password in model.");
                final AuthorizeRules rules = app.getModel().getAuthRules();
                // Null auth rules count as non-LDAP.
                final boolean ldap = (rules != null) ? rules.isLdap() : false;
                if (!ldap && app.getModel().isPasswordMatch(msg.getPassword())) {
                    log.finer("LoginRequest: SUCCESS - not LDAP and local password match.");
                    sendResponse(msg, response);
                    return;
                }
                // LDAP accounts and password mismatches fall through to the server login below.
                log.finer("LoginRequest: Attempt to login via CPC; ldap=" + ldap);
            }

            // Runs before the Authorizer calls so they use the address the user entered, when one
            // was given and this computer is not yet authorized.
            updateAuthorityAddressFromLogin(msg.getServerAddress());

            CPErrors.Error error = null;

            if (msg.isRegister()) {
                log.finer("LoginRequest: Register...");
                error = Authorizer.register(msg.getFirstName(), msg.getLastName(), msg.getUsername(), msg.getPassword(),
                    msg.getRegistrationKey(), msg);
            } else {
                log.finer("LoginRequest: Login...");
                error = Authorizer.login(msg.getUsername(), msg.getPassword(), msg);
            }

            // Only a non-null error is replied to here; when register or login returns null, this
            // method sends nothing.
            if (error != null) {
                // Upgrading is checked again because it may have begun during the Authorizer call,
                // and it then replaces the returned error.
                if (app.isUpgrading()) {
                    log.finer("LoginRequest: Upgrading");
                    response.addError(CPErrors.Global.UPGRADING, new String[] {});
                } else {
                    response.addError(error);
                }
                sendResponse(msg, response);
            }

        } catch (final Throwable e) {
            // Any Throwable, including the validation exceptions above, becomes a SYSTEM error
            // reply.
            log.log(Level.WARNING, "Failed to login via CPD, " + e.getMessage(), e);
            response.addError(CPErrors.Global.SYSTEM, new String[] {});
            sendResponse(msg, response);
        } finally {
            // Runs on every path; any response without errors, including the local match and a
            // null Authorizer result, stores the model's password as the auto-login hash when
            // auto-login is enabled.
            if (response.isSuccess()) {
                log.finer("LoginRequest: SUCCESS");
                // Store the password hash off for autologin
                final ServiceUIConfig config = app.getConfig().serviceUI;
                if (config.autoLogin.getValue()) {
                    log.finer("LoginRequest: Store password hash in config.");
                    config.autoLoginPasswordHash.setValue(app.getModel().getPassword());
                    app.getConfig().save();
                }
            }
            logUserActionResponse(response);
        }
    } // receiveMessage(LoginRequestMessage)

    /**
     * Points the configured authority and the CPC computer at the address the user typed, but only
     * before this computer is authorized and only when the address differs from the current one.
     * Config and model are both saved, and notifying the social model leads modelChanged to
     * broadcast the updated computers.
     */
    private void updateAuthorityAddressFromLogin(final String serverAddress) {

        if (!LangUtils.hasValue(serverAddress)) {
            return;
        }
        if (app.getModel().isAuthorized()) {
            // You can't login; you are already authorized, so you could only be trying to change password etc.
            // In this case, its not secure to take the serverAddress given in the message, as might be on different authority.
            return;
        }

        log.finer("serverAddress=" + serverAddress);

        // The typed address is expanded into a primary and an optional secondary address before
        // comparison.
        final ServerAddresses addresses = getServerAddresses(serverAddress);
        log.finer("addresses=" + addresses);

        // Only the primary address is compared, ignoring case; a match leaves everything
        // unchanged.
        if (equalsAuthorityAddress(addresses.primaryAddress)) {
            log.finer("Address match. address=" + addresses.primaryAddress);
            return;
        }

        // If have an open connection to CPC, then need to drop it since a
        // user is requesting a login to a new cpc address.
        boolean disconneced = app.getPeer().disconnectAndRemoveCPC();
        // A half-second delay follows only when an open CPC connection was actually dropped.
        if (disconneced) {
            ThreadUtils.delay(500, "CPC address changed, waiting for disconnect.");
        }

        // The CPC computer is read after the disconnect and updated in place below.
        Computer cpc = app.getCPC();

        log.info("Updating authority address; current=" + cpc.getFullAddress() + ", new=" + addresses.primaryAddress);
        final AuthorityLocation auth = app.getConfig().servicePeer.authority.getValue();
        auth.setAddress(addresses.primaryAddress);
        if (addresses.secondaryAddress != null) {
            log.info("Adding secondary authority address: " + addresses.secondaryAddress);
        }
        // The secondary address is always written, so a null value clears any secondary address
        // from an earlier login.
        auth.setSecondaryAddress(addresses.secondaryAddress);

        log.info("Storing new authority=" + auth);
        // The changed authority is set back into the config property before saving.
        app.getConfig().servicePeer.authority.setValue(auth);
        app.saveConfig();

        // The CPC computer's address and public address mirror the authority's full and secondary
        // addresses.
        cpc.setAddress(auth.getFullAddress());
        cpc.setPublicAddress(auth.getSecondaryAddress());
        // save model
        app.getModel().save();
        // Notifying the social model reaches modelChanged, which rebroadcasts the social snapshot
        // with the new address.
        app.getModel().getSocial().notifyObservers();
    } // updateAuthorityAddressFromLogin

    /**
     * Returns the typed address alone when ensurePort leaves it unchanged. Otherwise the form with
     * port 443 becomes primary and the original with port 4282 secondary; when the 443 form cannot
     * be reached within the probe timeout but the 4282 form can, the two are swapped.
     */
    private ServerAddresses getServerAddresses(String serverAddress) {

        final ServerAddresses addresses = new ServerAddresses();

        final String before = serverAddress;
        // The original text is kept in before so the code can tell whether a port had to be added.
        serverAddress = Location.ensurePort(serverAddress, 443);

        if (LangUtils.equals(serverAddress, before)) {
            addresses.primaryAddress = serverAddress;
        } else {
            final Location firstLocation = new Location(serverAddress);
            final Location secondLocation = new Location(before, 4282);

            addresses.primaryAddress = serverAddress;
            addresses.secondaryAddress = secondLocation.getFullAddress();

            // Both probes use the timeout and retry values from the class constants; the second
            // probe is only made when the first fails.
            ConnectivityTester.ConnectivityTestResult result = ConnectivityTester.isReachable(firstLocation.getAddress(), firstLocation.getPort(), TEST_TIMEOUT, TEST_RETRY);
            if (!result.isReachable()) {
                result = ConnectivityTester.isReachable(secondLocation.getAddress(), secondLocation.getPort(), TEST_TIMEOUT, TEST_RETRY);
                if (result.isReachable()) {
                    addresses.primaryAddress = secondLocation.getFullAddress();
                    addresses.secondaryAddress = serverAddress;
                }
            }
        }

        return addresses;
    } // getServerAddresses

    /**
     * Plain holder for the pair of addresses; secondaryAddress stays null when only one address
     * results.
     */
    private static class ServerAddresses {
        String primaryAddress;
        String secondaryAddress;

        @Override
        public String toString() {
            return "ServerAddresses [primaryAddress=" + primaryAddress + ", secondaryAddress=" + secondaryAddress + "]";
        }
    }

    /**
     * True only when the CPC computer has an address and its full address equals the argument
     * ignoring case; a null argument gives false.
     */
    private boolean equalsAuthorityAddress(final String address) {
        final Computer authority = app.getCPC();
        if (authority.getAddress() == null) {
            return false;
        } else if (authority.getFullAddress().equalsIgnoreCase(address)) {
            return true;
        }
        return false;
    }

    public void receiveMessage(final GetConfigRequestMessage msg) {
        sendConfigResponse(msg);
    }

    /**
     * Sends the config as XML plus the ad feed URL, sender email and Twitter consumer key and
     * secret from the model. A failure adds a SYSTEM error and the response is still sent with
     * whatever was filled in; a null request pushes the config to the UI after a save.
     */
    public void sendConfigResponse(final IMessage requestMessage) {
        final GetConfigResponseMessage response = new GetConfigResponseMessage();
        try {
            final String xml = app.getConfig().toXmlString();
            response.setConfigXml(xml);

            String v = app.getModel().getAdFeedUrl();
            response.setAdFeedUrl(v);

            v = app.getModel().getSenderEmail();
            response.setSenderEmail(v);

            final String key = app.getModel().getTwitterConsumerKey();
            final String secret = app.getModel().getTwitterConsumerSecret();
            response.setTwitterConsumer(key, secret);

        } catch (final Exception e) {
            final DebugException de = new DebugException("Unable to convert ServiceConfig to XML.", e);
            log.log(Level.WARNING, "" + de.getMessage(), de);
            response.addError(CPErrors.Global.SYSTEM, new String[] {});
        }
        sendMessage(requestMessage, response);
    } // sendConfigResponse

    public void receiveMessage(final UpdateConfigRequestMessage msg) {
        logEntering(msg);
        logUserActionRequest(msg);

        // Overwritten mode is used both to apply the incoming XML and to serialise the reply, so
        // parsing and output follow the same rules.
        final ConfigProperties props = new ConfigProperties().setOverwrittenMode(true);
        final ServiceConfig config = app.getConfig();
        // store old values for later comparison
        final ILocation oldBackupLocation = config.getLocation();
        final boolean oldTwitterStatusOptIn = config.serviceBackup.twitterStatusUpdateOptIn.getValue();
        final boolean oldFollowersOptIn = config.serviceBackup.twitterFollowersOptIn.getValue();

        final UpdateConfigResponseMessage response = new UpdateConfigResponseMessage();
        try {
            final String xml = msg.getConfigXml();
            boolean sendStatusUpdateTweet = false;
            boolean sendFollowersTweet = false;

            // 1. setup a new ServiceConfig with old values then run fromXml on
            // the new config
            final ServiceConfig newConfig = new ServiceConfig();
            // The order matters: the copy is first filled from the live config and then overlaid
            // with the incoming XML, so the checks see the merged result while the live config
            // stays untouched until every check passes.
            newConfig.fromXml(config.toXmlString());
            newConfig.fromXml(xml, props);
            final ILocation newBackupLocation = newConfig.getLocation();
            // 2. check if we can open backup ports
            if (newConfig.servicePeer.listenForBackup.getValue()) {
                // only do this if the address changed
                if (!oldBackupLocation.getFullAddress().equals(newBackupLocation.getFullAddress())) {
                    // test the new location
                    try {
                        // A temporary UIServer is started on the new location only to see whether
                        // it can bind, then stopped; an IOException means the port is taken and
                        // LOCATION_BIND_FAILED is added.
                        final MessageProvider mp = new MessageProvider();
                        final UIServer server = new UIServer(mp, null, newBackupLocation);
                        server.start();
                        // started fine, stop it again
                        server.stop();
                    } catch (final IOException e) {
                        log.warning("Unable to change backup listen port, something else is already bound to the port " + newBackupLocation.getPort());
                        response.addError(CPErrors.PreferencesPanel.LOCATION_BIND_FAILED, new String[] {});
                    }
                }
            }
            // 3. check twitter opt-in
            sendStatusUpdateTweet = newConfig.serviceBackup.twitterStatusUpdateOptIn.getValue() && !oldTwitterStatusOptIn;
            // A tweet is due only when an opt-in flips from off to on: old false and new true
            // sends it, while true to true sends nothing.
            sendFollowersTweet = newConfig.serviceBackup.twitterFollowersOptIn.getValue() && !oldFollowersOptIn;
            if (sendStatusUpdateTweet || sendFollowersTweet) {
                // send the tweet
                final String statusTweet = sendStatusUpdateTweet ? msg.getStatusTweet() : null;
                final String followerTweet = sendFollowersTweet ? msg.getFollowerTweet() : null;
                final CPCTwitterRequestMessage request = new CPCTwitterRequestMessage(statusTweet, followerTweet);
                // If the request cannot be sent, CPC_UNAVAILABLE is added with the CPC address,
                // which blocks the save below.
                final boolean sent = app.getPeer().sendCPCRequest(request);
                if (!sent) {
                    log.warning("Unable to update config, CPC must be online so we can send tweet.");
                    response.addError(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
                }
            }
            // A bind failure or an unsent tweet keeps the live config unchanged.
            if (response.isSuccess()) {
                // 4. Looks good, store the configuration and send upstream
                config.fromXml(xml, props);

                // The backup path set is stamped with the OS this service runs on after the XML is
                // applied.
                config.serviceBackup.backup.backupPaths.pathSet.getValue().setOs(SystemProperties.getOs());

                // With auto-login on, the model's current password is stored as the hash; turning
                // it off clears the stored hash.
                if (config.serviceUI.autoLogin.getValue()) {
                    // store hash for reuse
                    final String modelPasswordHash = app.getModel().getPassword();
                    config.serviceUI.autoLoginPasswordHash.setValue(modelPasswordHash);
                } else {
                    // clear it
                    config.serviceUI.autoLoginPasswordHash.setValue(null);
                }
                // save it
                config.save(true);
                HistoryLogger.info(UIController.class.getSimpleName() + ".configSaved"); //$NON-NLS-1$
            }
        } catch (final Exception e) {
            final DebugException de = new DebugException("Unable to update config.", e);
            log.log(Level.WARNING, "" + de.getMessage(), de);
            response.addError(CPErrors.Global.SYSTEM, new String[] {});
        }
        // The reply always carries the live config as XML, so after a failure the client receives
        // the unchanged settings.
        try {
            // also forces configXml in the response below
            final String newXml = config.toXmlString(props);
            response.setConfigXml(newXml);
        } catch (final Exception e) {
            log.log(Level.WARNING, e.toString(), e);
        }
        sendResponse(msg, response);
        logUserActionResponse(response);

        // The upstream push happens only after success, and after the client has been answered.
        if (response.isSuccess()) {
            // push the new config upstream
            app.getPeer().sendCPCStoreConfig();
        }
    } // receiveMessage(UpdateConfigRequestMessage)

    public void receiveMessage(final GetFreeSpaceMessage message) {
        logUserActionRequest(message);
        final Path path = message.getPath();

        long freeSpace = 0;
        try {
            // Any exception, including a null path, leaves free space at 0 and the reply is still
            // sent.
            freeSpace = DiskSpace.getFreeSpace(new File(path.getSafePath()));
        } catch (final Exception e) {
            log.log(Level.WARNING, "Exception getting free space for path=" + path + ", " + e, e);
        }
        final GetFreeSpaceResponseMessage response = new GetFreeSpaceResponseMessage(path, freeSpace);
        sendResponse(message, response);
    }

    /**
     * Logs at the entering level with the message as the parameter, so it only appears when that
     * trace level is enabled.
     */
    private static void logEntering(final IServiceMessage message) {
        log.entering("UIController", "receiveMessage", new Object[] { message });
    }

    public void receiveMessage(final GetRestoreStatsMessage message) {
        logEntering(message);

        // A target id equal to this computer's guid reads the local source's restore stats; any
        // other id reads the remote target's restore stats. No reply is sent when the entity is
        // missing, not a restore job, or has no stats.
        if (message.getTargetId() == app.getGuid()) {
            final BackupSource source = getBackupController().getBackupSource(message.getSourceId());
            if (source != null && source.isRestoreJob()) {
                final RestoreStats stats = source.getLocalRestoreStats();
                if (stats != null) {
                    sendResponse(message, new RestoreStatsMessage(stats));
                }
            }
        } else {
            final BackupTarget target = getBackupController().getBackupTarget(message.getTargetId());
            if (target != null && target.isRestoreJob()) {
                final RestoreStats stats = target.getRemoteRestoreStats();
                if (stats != null) {
                    sendResponse(message, new RestoreStatsMessage(stats));
                }
            }
        }
    }

    public void receiveMessage(final TestRepeatMessage message) {
        // Replies with a fixed list of six tokens, whatever the request contains.
        final List<String> tokens = new ArrayList<String>();
        tokens.add("one");
        tokens.add("two");
        tokens.add("three");
        tokens.add("four");
        tokens.add("five");
        tokens.add("six");
        final TestRepeatMessage rmsg = new TestRepeatMessage(tokens);
        sendResponse(message, rmsg);
    }

    public void sendComputerLicense(final boolean updateConfigPassword) {
        log.entering("UIController", "sendComputerLicense");
        // Unlike the status reply, this broadcast lets the caller choose updateConfigPassword.
        final UpdateLicenseMessage response = buildLicenseMessage(updateConfigPassword);
        sendBroadcast(response);
    }

    /**
     * Collects the license state sent to UI clients: the license only when authorized, the
     * authenticated flag, username and auth rules, and the model password unless an LDAP login is
     * deferred. The private key is included only when the security key type is CustomKey; other
     * types send just the type and whether a private key exists.
     */
    private UpdateLicenseMessage buildLicenseMessage(final boolean updateConfigPassword) {
        final ILicense lic = (app.getModel().isAuthorized()) ? app.getModel().getLicense() : null;
        final boolean authenticated = app.getModel().isAuthenticated();
        final UpdateLicenseMessage licMsg = new UpdateLicenseMessage();
        licMsg.setAuthenticated(authenticated);
        licMsg.setLicense(lic);
        licMsg.setUsername(app.getComputerUniqueId().getUsername());
        // for autologin after upgrade
        if (app.getModel().isLdapAndLoginDeferred() == false) {
            licMsg.setPassword(app.getModel().getPassword());
        }
        licMsg.setUpdateConfigPassword(updateConfigPassword);

        licMsg.setAuthorizeRules(app.getModel().getAuthRules());

        // send security level and, for a custom key, the private key
        final ComputerUniqueId guid = app.getComputerUniqueId();
        final PrivateKey customKey = guid.getSecurityKeyType().equals(SecurityKeyType.CustomKey)
                        ? guid.getPrivateKey()
                        : null;
        licMsg.setSecurityKey(guid.getSecurityKeyType(), guid.isPrivateKey(), customKey);
        return licMsg;
    }

    public void receiveMessage(final ChangePasswordMessage msg) {
        log.entering("UIController", "receiveMessage");
        logUserActionRequest(msg);

        final ChangePasswordResultMessage response = new ChangePasswordResultMessage();
        final CPErrors.Error error = app.getPeer().changePassword(msg.getCurrentPasswordHash(), msg.getNewPassword(), msg.getSession().getSessionId());
        if (error != null) {
            response.addError(error);
            sendResponse(msg, response);
            logUserActionResponse(response);
        }
    }

    public void modelChanged(final Model model) {
        log.entering("UIController", "modelChanged");

        // Only the three model types registered in addObservers are handled; any other model is
        // ignored.
        if (model instanceof AlertModel) {
            final AlertModel alerts = app.getModel().getAlerts();
            sendBroadcast(new AlertListMessage(alerts.list(), alerts.isNewAlert()));
            // The desktop alert count is 1 or 0; this broadcast does not check whether CPD is
            // connected, unlike the reply to AlertRequestMessage.
            sendBroadcast(new AlertCountMessage(alerts.isNewDesktopAlert() ? 1 : 0));
        } else if (model instanceof SocialNetworkModel) {
            // A null request broadcasts the same sequence a GetComputersMessage gets, minus the
            // discovery status and completion marker.
            sendSocial(null);
        } else if (model instanceof RestoreJobQueue) {
            sendRestoreJobs(null);
        }
    }

    public void receiveMessage(final AlertRemoveMessage msg) {
        log.entering("UIController", "receiveMessage");
        logUserActionRequest(msg);
        // Removing an alert also clears the new-alert flag; the model is saved and observers are
        // notified, so modelChanged broadcasts the new list instead of a direct reply.
        app.getModel().getAlerts().remove(msg.getId());
        app.getModel().getAlerts().clearNewAlert();
        app.getModel().save();
        app.getModel().getAlerts().notifyObservers();
    }

    public void receiveMessage(final AlertRequestMessage msg) {
        final AlertModel alerts = app.getModel().getAlerts();
        sendResponse(msg, new AlertListMessage(alerts.list(), alerts.isNewAlert()));

        // Don't show desktop alert if CPD is connected
        final boolean showDesktopAlert = !isConnected("CPD") && alerts.isNewDesktopAlert();
        sendResponse(msg, new AlertCountMessage(showDesktopAlert ? 1 : 0));
    }

    public void receiveMessage(final CommandMessage msg) {
        logUserActionRequest(msg);
        final String commandFlat = msg.getCommand();
        if (!LangUtils.hasValue(commandFlat)) {
            return;
        }
        // The command string is trimmed at its ends and split on commas, and each part runs in
        // order; for example "a,b" runs a then b. Parts are not trimmed individually, so "a, b"
        // runs " b" with its leading space.
        final String[] split = commandFlat.trim().split("[,]");
        final List commands = Arrays.asList(split);

        for (final Iterator iter = commands.iterator(); iter.hasNext();) {
            final String cmd = (String) iter.next();
            app.runCommand(cmd);
        }
    }

    public void receiveMessage(final StopServiceMessage msg) {
        // Stops the whole service through CPService's static stop; no reply is sent.
        CPService.stop();
    }

    public void receiveMessage(final ExitingMessage msg) {
        log.info("UIClient exited normally.");
        // Marks the session as closed on purpose so its end is not treated as an unexpected
        // disconnect.
        msg.getSession().put(UISession.Property.DISCONNECT_NORMALLY, Boolean.TRUE);

        final String ac = (String) msg.getSession().get(UISession.Property.APP_CODE);
        final boolean cpdExited = LangUtils.hasValue(ac) && ac.equals("CPD");
        // When CPD exits while CPT is still connected and the STILL_RUNNING hint has never been
        // shown, a popup is broadcast once and the hint is recorded in the config so it is not
        // shown again.
        if (cpdExited) {
            final boolean cptConnected = isConnected("CPT");
            final boolean firstTime = !app.getConfig().helpNovice.is(HelpNovice.STILL_RUNNING);
            if (cptConnected && firstTime) {
                sendBroadcast(new TrayPopupMessage(TrayPopupMessage.Popup.STILL_RUNNING));
                app.getConfig().helpNovice.add(HelpNovice.STILL_RUNNING);
                app.saveConfig();
            }
        }
    }

    public void receiveMessage(final SaveDestinationMessage msg) {
        logUserActionRequest(msg);
        final SaveDestinationResponseMessage response = new SaveDestinationResponseMessage();
        try {
            final ComputerConfig computerConfig = msg.getConfig();

            // A ComputerConfig in the message replaces or adds the stored one, is saved, is echoed
            // to the UI and is pushed upstream before the destination part is handled.
            if (computerConfig != null) {
                // Add or replace ComputerConfig
                app.getConfig().socialNetwork.computerConfigs.replace(computerConfig);
                app.getConfig().save(true);
                // push the change to UI
                sendConfigResponse(null);
                // push the change upstream to CPC
                app.getPeer().sendCPCStoreConfig();
            }

            final Computer destination = msg.getDestination();
            // The destination part is forwarded to the CPC by a UIRequestToCPCThread, which owns
            // sending the response; with no destination and no error, this method sends no reply.
            if (destination != null) {
                // A destination no longer used as a target stops local backup to it immediately
                // rather than waiting for the CPC.
                if (!destination.isTarget()) {
                    final BackupTarget target = getBackupController().getBackupTarget(destination.getGuid());
                    if (target != null) {
                        target.setUsingForBackup(destination.isTarget(), true);
                    }
                }

                // The CPC request is flagged startUsing or stopUsing only when the target state
                // flips compared with the model; a computer unknown to the model gets neither
                // flag.
                CPCSaveComputerMessage cpcRequest = new CPCSaveComputerMessage(destination);
                final Computer c = app.getModel().getSocial().getComputer(destination.getGuid());
                if (c != null) {
                    if (!c.isTarget() && destination.isTarget()) {
                        cpcRequest.startUsing();
                    }
                    if (c.isTarget() && !destination.isTarget()) {
                        cpcRequest.stopUsing();
                    }
                }
                new UIRequestToCPCThread(app, cpcRequest, msg, response).start();
            }
        } catch (final Throwable e) {
            // Only exceptions are answered here, with a SYSTEM error.
            log.log(Level.WARNING, e.getMessage(), e);
            response.addError(CPErrors.Global.SYSTEM, new String[] {});
            sendResponse(msg, response);
            logUserActionResponse(response);
        }
    } // receiveMessage

    public void receiveMessage(final SaveFriendMessage msg) {
        logUserActionRequest(msg);
        final SaveFriendResponseMessage response = new SaveFriendResponseMessage();

        try {
            final UserConfig userConfig = msg.getConfig();

            if (userConfig != null) {

                // The new manifest path is only checked when it differs from the stored one; an
                // unchanged path is accepted without checks.
                final String newManifestPath = msg.getConfig().manifestPath.getValue();
                final UserConfig currentUserConfig = app.getConfig().socialNetwork.userConfigs.get(msg.getUserId());
                final String currentManifestPath = currentUserConfig.manifestPath.getValue();

                if (!newManifestPath.equals(currentManifestPath)) {
                    // the path has changed so validate the new path
                    final File file = new File(newManifestPath);
                    // The new path must be an existing, readable and writable directory, and it
                    // must also pass a write test; either failure replies INVALID_MANIFEST_PATH
                    // and stops before anything is saved.
                    if (!FileUtility.isDirectory(file) || !file.exists() || !file.canRead() || !file.canWrite()) {
                        response.addError(CPErrors.Global.INVALID_MANIFEST_PATH, new String[] {});
                        sendResponse(msg, response);
                        logUserActionResponse(response);
                        return;
                    }

                    // Test write permissions
                    try {
                        final WriteAccessTest test = new WriteAccessTest(newManifestPath);
                        test.performTest();
                    } catch (final Throwable e) {
                        response.addError(CPErrors.Global.INVALID_MANIFEST_PATH, new String[] {});
                        sendResponse(msg, response);
                        logUserActionResponse(response);
                        return;
                    }
                }

                // Add or replace UserConfig
                app.getConfig().socialNetwork.userConfigs.replace(userConfig);
                app.getConfig().save(true);
                // push the change to UI
                sendConfigResponse(null);
                // push the change upstream to CPC
                app.getPeer().sendCPCStoreConfig();
            }

            // The friend is always sent to the CPC, even when the message carried no config; the
            // thread sends the response.
            final CPCSaveFriendMessage cpcRequest = new CPCSaveFriendMessage(msg.getUser());
            new UIRequestToCPCThread(app, cpcRequest, msg, response).start();
        } catch (final Throwable e) {
            log.log(Level.WARNING, e.getMessage(), e);
            response.addError(CPErrors.Global.SYSTEM, new String[] {});
            sendResponse(msg, response);
            logUserActionResponse(response);
        }
    } // receiveMessage

    public void receiveMessage(final RemoveFriendMessage msg) {
        logUserActionRequest(msg);

        // connectCPC(false) returns null when no CPC connection can be had, and the request is
        // then answered at once with CPC_UNAVAILABLE.
        final RemotePeer cpc = app.getPeer().connectCPC(false);
        if (cpc == null) {
            final SaveFriendResponseMessage response = new SaveFriendResponseMessage();
            response.addError(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
            sendResponse(msg, response);
            logUserActionResponse(response);
            return;
        }

        final CPCRemoveFriendMessage cpcMsg = new CPCRemoveFriendMessage(msg.getUserId());
        // The UI message is passed along with the CPC request; no reply is sent from here when the
        // request is sent.
        app.getPeer().sendRequest(cpc, cpcMsg, msg);
    }

    public void receiveMessage(final AccountMessage msg) {
        logUserActionRequest(msg);
        // Same pattern as removing a friend: an unavailable CPC is answered at once, otherwise the
        // request goes to the CPC with the UI message attached.
        final RemotePeer cpc = app.getPeer().connectCPC(false);
        if (cpc == null) {
            final AccountResponseMessage response = new AccountResponseMessage();
            response.addError(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
            sendResponse(msg, response);
            logUserActionResponse(response);
            return;
        }

        final CPCAccountMessage cpcMsg = new CPCAccountMessage(msg.getUser(), msg.getLicenseKey(), msg.isTransferAllowed());
        app.getPeer().sendRequest(cpc, cpcMsg, msg);
    }

    //--------------------------------------------------------------------
    // Upgrade Code

    public void sendUpgradingMessage(final Long latestVersion) {
        log.entering("UIController", "sendUpgradingMessage", latestVersion);

        // Clients are only told about the upgrade when copying the upgrade dependencies succeeded;
        // a failure is only logged.
        if (UpgradeSupport.copyDependencies()) {
            // A null version is sent as an empty string.
            final String latestVersionString = (latestVersion == null) ? "" : latestVersion.toString();
            sendBroadcast(new UpgradingMessage(latestVersionString));
            try {
                // A short pause after the broadcast; an interrupt cuts it short and is ignored.
                Thread.sleep(250);
            } catch (final InterruptedException e) {
            }
        } else {
            log.warning("Failed to copy upgrade dependencies!");
        }
    }

    public void receiveMessage(final PingRequestMessage msg) {
        // Echoes the request's text back to the sender.
        final PingResponseMessage response = new PingResponseMessage(msg.getMessage());
        sendResponse(msg, response);
    }

    //--------------------------------------------------------------------
    // Restore Tab Support

    public void sendRestoreJobs(final RestoreJobsRequestMessage msg) {
        final RestoreJobsResponseMessage response = new RestoreJobsResponseMessage();
        // The reply lists every job in the restore queue.
        response.setJobs(app.getModel().getRestoreQueue().list());

        // if on request then reply, else broadcast to all clients.
        if (msg != null) {
            try {
                msg.reply(response);
            } catch (final MessageException e) {
                log.log(Level.WARNING, "Unable to reply with restore jobs, " + e.getMessage(), e);
            }
        } else {
            sendBroadcast(response);
        }
    }

    public void receiveMessage(final RestoreJobsRequestMessage msg) {
        sendRestoreJobs(msg);
    }

    //--------------------------------------------------------------------
    // Copy Tab Support

    public void receiveMessage(final CopyJobRequestMessage msg) {
        // Without a job id, every SourceManifestCopyJob whose target and source guids both match
        // is sent as its own reply, and no match means no reply. With a job id, that one job is
        // sent if it exists.
        if (msg.getJobId() == null) {
            final List<CopyJob> jobs = app.getModel().getCopyQueue().list();
            for (final CopyJob j : jobs) {
                if (j == null || !(j instanceof SourceManifestCopyJob)) {
                    continue;
                }
                final SourceManifestCopyJob sjob = (SourceManifestCopyJob) j;
                if (sjob.getTargetGuid() == msg.getTargetGuid()
                    && sjob.getSourceGuid() == msg.getSourceGuid()) {
                    final CopyJobResponseMessage jobMsg = new CopyJobResponseMessage();
                    jobMsg.setJob(j);
                    sendResponse(msg, jobMsg);
                }
            }
        } else {
            final CopyJob job = (CopyJob) app.getModel().getCopyQueue().getJob(msg.getJobId());
            if (job != null) {
                final CopyJobResponseMessage jobMsg = new CopyJobResponseMessage();
                jobMsg.setJob(job);
                sendMessage(msg, jobMsg);
            }
        }
    }

    public void receiveMessage(final CopyJobCancelRequestMessage msg) {
        logUserActionRequest(msg);

        // Cancel returns the cancelled job or null; only a real cancellation saves the model and
        // pushes the job through the UI without a request.
        final CopyJob job = (CopyJob) app.getModel().getCopyQueue().cancel(msg.getValue());
        if (job != null) {
            app.getModel().save();

            final CopyJobResponseMessage jobMsg = new CopyJobResponseMessage();
            jobMsg.setJob(job);
            app.getUI().sendMessage(null, jobMsg);

            logUserActionResponse(jobMsg);
        }
    }

    //--------------------------------------------------------------------
    // PickFolder Support

    public void receiveMessage(final ComputerConnectRequestMessage msg) {
        // The social snapshot is resent right after asking the peer to connect, so the connection
        // fields reflect the state when connect returns.
        app.getPeer().connect(msg.getGuid());
        sendSocial(msg);
    }

    public void receiveMessage(final LoadRemotePathRequestMessage msg) {
        logEntering(msg);
        logUserActionRequest(msg);

        // Two modes: with isParentPaths the reply holds every root with its children and every
        // readable ancestor of the given path with its children; otherwise it holds only the
        // children of the given path. Entries already in the list are skipped, so a shared folder
        // appears once.
        String currentPath = msg.getPath();
        final List<RemotePath> paths = new ArrayList<RemotePath>();

        if (msg.isParentPaths()) {
            final List<Volume> rootFiles = RootPaths.getRootFiles();
            final boolean isMac = SystemProperties.isOs(Os.Macintosh);

            // Each root is added together with its own children before the walk from the current
            // path starts.
            for (final Volume rootFile : rootFiles) {
                final RemotePath path = isMac
                                ? new MacRootRemotePath(rootFile.getName(), rootFile.getRootDir())
                                : new RemotePath(rootFile.getRootDir().getAbsolutePath(), true);
                path.setExists(true);
                if (!paths.contains(path)) {
                    paths.add(path);
                    addChildren(new File(path.getComparePath()), msg.getFilter(), paths);
                }
            }

            // walk up from the current path, adding each ancestor and its children
            while (LangUtils.hasValue(currentPath)) {
                final File file = new File(currentPath);
                if (file.exists() && file.canRead()) {
                    assert (file != null);
                    assert (file.isDirectory());
                    // The /Volumes/ folder itself and its children are left out, but the walk
                    // still continues above it.
                    if (!"/Volumes/".equals(Path.getComparePath(file.getAbsolutePath(), true))) {
                        final RemotePath path = new RemotePath(file.getAbsolutePath(), true);
                        path.setExists(true);
                        if (!paths.contains(path)) {
                            paths.add(path);
                        }
                        addChildren(file, msg.getFilter(), paths);
                    }
                }
                // Ancestors that do not exist or cannot be read add nothing, yet the walk still
                // moves to their parent.
                currentPath = file.getParent();
            }
        } else {
            // In the plain mode the path is not checked here; addChildren adds nothing for a
            // missing or unreadable folder.
            final File file = new File(currentPath);
            addChildren(file, msg.getFilter(), paths);
        }

        final LoadRemotePathResponseMessage response = new LoadRemotePathResponseMessage(paths);
        sendResponse(msg, response);
        logUserActionResponse(response);
    }

    /**
     * Appends the filtered, readable children of a folder that are not already in the list,
     * skipping the /Volumes/ folder; a missing, unreadable or unlistable folder adds nothing.
     */
    private void addChildren(final File file, final FileFilter filter, final List<RemotePath> paths) {
        if (file.exists() && file.canRead()) {
            final File[] children = file.listFiles(filter);
            if (children != null) {
                for (final File child : children) {
                    final RemotePath childPath = new RemotePath(child);
                    // skip unreadable children and the /Volumes/ folder itself
                    if (child.exists() && child.canRead() && !"/Volumes/".equals(childPath.getComparePath())) {
                        childPath.setExists(true);
                        if (!paths.contains(childPath)) {
                            paths.add(childPath);
                        }
                    }
                }
            }
        }
    }

    public void receiveMessage(final SecurityKeyTypeRequestMessage msg) {
        logEntering(msg);
        logUserActionRequest(msg);

        final ComputerUniqueId guid = app.getComputerUniqueId();
        // Decides among four outcomes: a lower type is rejected, PrivatePassword without a data
        // password is rejected, a real type change goes to the CPC, and resending the current
        // CustomKey type just installs the given key locally.
        final boolean customKey = msg.getType().equals(SecurityKeyType.CustomKey);
        final boolean typeChange = !guid.getSecurityKeyType().equals(msg.getType());

        final int currentOrdinal = guid.getSecurityKeyType().ordinal();
        final int newOrdinal = msg.getType().ordinal();
        // Types are ranked by enum ordinal, and moving to a lower ordinal is refused; for example
        // from ordinal 2 to ordinal 1 the request gets a SYSTEM error.
        if (newOrdinal < currentOrdinal) {
            // no downgrades
            log.log(Level.WARNING, "We do not allow downgrade of data security key type.");
            final SecurityKeyTypeResponseMessage response = new SecurityKeyTypeResponseMessage();
            response.addError(CPErrors.Global.SYSTEM, app.getCPC().getFullAddress());
            sendResponse(msg, response);
            logUserActionResponse(response);
            return;
        }

        if (msg.getType().equals(SecurityKeyType.PrivatePassword)
            && !LangUtils.hasValue(msg.getDataPassword())) {
            // TODO: add translation message
            log.log(Level.WARNING, "If changing to private password, then a data password is required.");
            final SecurityKeyTypeResponseMessage response = new SecurityKeyTypeResponseMessage();
            response.addError(CPErrors.Global.SYSTEM, app.getCPC().getFullAddress());
            sendResponse(msg, response);
            logUserActionResponse(response);
            return;
        }

        // A type change needs a CPC connection; without one CPC_UNAVAILABLE is returned and
        // nothing changes locally.
        if (typeChange) {
            final RemotePeer cpc = app.getPeer().connectCPC(false);
            if (cpc == null) {
                final SecurityKeyTypeResponseMessage response = new SecurityKeyTypeResponseMessage();
                response.addError(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
                sendResponse(msg, response);
                logUserActionResponse(response);
                return;
            }

            // The peer sends the new type, data password and key with the UI message; no reply is
            // sent from here.
            app.getPeer().sendSecurityKeyType(msg.getType(), msg.getDataPassword(), msg.getPrivateKey(), msg);
        } else if (customKey) {
            final SecurityKeyTypeResponseMessage response = new SecurityKeyTypeResponseMessage();
            // Same type and CustomKey: the new key is installed under the current type, the client
            // is answered, and authorization is redone afterwards.
            app.getBackupController().setSecurityKey(guid.getSecurityKeyType(), msg.getPrivateKey(), null);
            app.getUI().sendMessage(msg, response);
            Authorizer.reauthorize();
        }
    } // receiveMessage

    public void receiveMessage(final UseDataPasswordRequestMessage msg) {
        logEntering(msg);
        logUserActionRequest(msg);

        // The finally block sends this response on every path, including each early return, so an
        // empty response means success.
        final UseDataPasswordResponseMessage response = new UseDataPasswordResponseMessage();

        try {
            final ComputerUniqueId guid = app.getComputerUniqueId();
            if (guid.isPrivateKey()) {
                // The assert only fires with assertions enabled; otherwise the method returns and
                // the finally block sends an empty success response.
                assert false : "We shouldn't be receiving this message if we already have a backup key.";
                return;
            }

            if (guid.getSecurityKeyType().equals(SecurityKeyType.PrivatePassword)) {
                // For PrivatePassword the data password is used to decrypt the backup key, and a
                // failure is reported as INCORRECT_PASSWORD.
                final boolean success = getBackupController().decryptBackupKey(msg.getDataPassword());
                if (!success) {
                    response.addError(CPErrors.UseDataPassword.INCORRECT_PASSWORD, new String[] {});
                }
                return;
            } else if (!guid.getSecurityKeyType().equals(SecurityKeyType.CustomKey)) {
                return;
            }

            // For CustomKey the data password is the key itself; it is installed only when
            // PrivateKey.isValid accepts it, otherwise SECURITY_INVALID_CUSTOM_KEY is returned.
            if (isValidCustomKey(msg.getDataPassword())) {
                final PrivateKey privateKey = new PrivateKey(msg.getDataPassword());
                getBackupController().setSecurityKey(SecurityKeyType.CustomKey, privateKey, null);
            } else {
                response.addError(CPErrors.PreferencesPanel.SECURITY_INVALID_CUSTOM_KEY, new String[] {});
            }
        } catch (final Throwable e) {
            log.log(Level.WARNING, e.toString(), e);
            response.addError(CPErrors.Global.SYSTEM, new String[] {});
        } finally {
            sendResponse(msg, response);
            logUserActionResponse(response);
        }
    } // receiveMessage

    /**
     * Thin wrapper so the custom key rule lives in one place.
     */
    private static boolean isValidCustomKey(final String key) {
        final boolean valid = PrivateKey.isValid(key);
        return valid;
    }

    public void receiveMessage(final WebLoginKeyRequestMessage msg) {
        logEntering(msg);

        final CPCWebLoginKeyRequestMessage cpcRequest = new CPCWebLoginKeyRequestMessage();
        final WebLoginKeyResponseMessage response = new WebLoginKeyResponseMessage();
        // Unlike the other forwarding handlers, this one tells the thread not to connect to the
        // CPC when this computer is deauthorized.
        new UIRequestToCPCThread(app, cpcRequest, msg, response).setCpcConnectEvenIfDeauthorized(false).start();
    }

    public void receiveMessage(final AddFriendDestinationRequestMessage msg) {
        logEntering(msg);
        logUserActionRequest(msg);

        // The friend offer code is forwarded to the CPC; the thread sends the response.
        final CPCAddFriendDestinationRequestMessage cpcRequest = new CPCAddFriendDestinationRequestMessage(msg.getFriendOfferCode());
        final AddFriendDestinationResponseMessage response = new AddFriendDestinationResponseMessage();
        new UIRequestToCPCThread(app, cpcRequest, msg, response).start();
    }

    public void receiveMessage(final ResetBackupCodeRequestMessage msg) {
        logEntering(msg);
        logUserActionRequest(msg);

        // Carries no data; the thread forwards it and answers the UI.
        final CPCResetBackupCodeRequestMessage cpcRequest = new CPCResetBackupCodeRequestMessage();

        final ResetBackupCodeResponseMessage response = new ResetBackupCodeResponseMessage();
        new UIRequestToCPCThread(app, cpcRequest, msg, response).start();
    }

    public void receiveMessage(final CreateFolderArchiveRequestMessage msg) {
        logEntering(msg);
        logUserActionRequest(msg);

        // A guid for the new child computer is generated up front and used for both its config and
        // the CPC request.
        final long guid = UniqueId.generateId();

        final CreateFolderArchiveResponseMessage response = new CreateFolderArchiveResponseMessage();

        try {

            // Every check below that fails replies at once with a specific error and returns, so
            // at most one error is sent and nothing is saved.
            if (!LangUtils.hasValue(msg.getPath())) {
                log.log(Level.WARNING, "Attempt to create a child computer without a path. Ignoring request.");
                response.addError(CPErrors.Global.SYSTEM, new String[] {});
                sendResponse(msg, response);
                logUserActionResponse(response);
                return;
            }

            // On Mac the "real" root "/" is allowed and is named after its
            // volume; mounted volumes under "/Volumes/" are handled as normal paths.
            final boolean isMac = SystemProperties.isOs(Os.Macintosh);
            // Only the exact path / counts as the root; on a Mac it is renamed after the volume
            // mounted at /, keeping the last match if several volumes report /.
            final boolean isRoot = "/".equals(msg.getPath());
            Path path = new Path(msg.getPath(), true);
            if (isMac && isRoot) {
                // use the real name of the root volume
                final List<Volume> roots = FileManager.getInstance().getVolumes();
                for (final Volume v : roots) {
                    if (v.getRootDir().getAbsolutePath().equals("/")) {
                        final String rootName = v.getName();
                        path = new MacRootRemotePath(rootName, new File("/"));
                    }
                }
            }

            // Validate the backup path
            final File file = new File(path.getSafePath());
            // The target must be an existing, readable and writable directory and must then pass a
            // real write test; both failures reply INVALID_MANIFEST_PATH.
            if (!FileUtility.isDirectory(file) || !file.exists() || !file.canRead() || !file.canWrite()) {
                response.addError(CPErrors.Global.INVALID_MANIFEST_PATH, new String[] {});
                sendResponse(msg, response);
                logUserActionResponse(response);
                return;
            }

            // Now test for write permissions
            try {
                final WriteAccessTest test = new WriteAccessTest(path.getSafePath());
                test.performTest();
            } catch (final Throwable e) {
                response.addError(CPErrors.Global.INVALID_MANIFEST_PATH, new String[] {});
                sendResponse(msg, response);
                logUserActionResponse(response);
                return;
            }
            // Check if the backup path is already in use.
            // We allow two networks from same source to same target, so use the
            // comparepath as the unique target drive path.
            if (getBackupController().isDrivePathUsed(path.getComparePath())) {
                // The compare path is the key for drive paths, so a second network from the same
                // source to the same folder is rejected here with DRIVE_PATH_ALREADY_USED.
                log.warning("Unable to create drive, another drive already using location. dst=" + path.getComparePath());
                response.addError(CPErrors.Global.DRIVE_PATH_ALREADY_USED, new String[] {});
                sendResponse(msg, response);
                logUserActionResponse(response);
                return;
            }

            // Check for existing archive.
            try {
                // we only use safePaths inside the backup archive
                final Properties archiveProperties = getBackupController().findArchive(path.getSafePath());
                // An archive found here is returned with no error, so the client receives its
                // properties instead of a new drive and can switch to attaching it.
                if (LangUtils.hasElements(archiveProperties)) {
                    // an archive is already there, so return it and let the
                    // client switch to attach
                    log.fine("  Unable to create new folder archive, archive already exists. Switch to attach. archive=" + archiveProperties);
                    response.setArchiveProperties(archiveProperties);
                    sendResponse(msg, response);
                    logUserActionResponse(response);
                    return;
                }
            } catch (final InvalidArchiveException e) {
                // A folder holding an invalid archive is rejected with INVALID_ARCHIVE; any other
                // lookup failure gives SYSTEM.
                log.warning(e.getMessage());
                response.addError(CPErrors.Import.INVALID_ARCHIVE, new String[] {});
                sendResponse(msg, response);
                logUserActionResponse(response);
                return;
            } catch (final Throwable e) {
                log.log(Level.WARNING, e.toString(), e);
                response.addError(CPErrors.Global.SYSTEM, new String[] {});
                sendResponse(msg, response);
                logUserActionResponse(response);
                return;
            }

            // The new computer config points at the folder's compare path, is marked as not using
            // the default path, and is saved before the CPC is asked to create the child computer.
            final ComputerConfig cc = new ComputerConfig(guid);
            cc.manifestPath.setValue(path.getComparePath());
            cc.manifestPathDefault.setValue(false);
            app.getConfig().socialNetwork.computerConfigs.add(cc);
            app.getConfig().save(true);

            // The child computer is named after the folder; the thread sends the response once the
            // CPC answers.
            final CPCSaveChildComputerMessage cpcRequest = new CPCSaveChildComputerMessage(guid, path.getName(), false);
            new UIRequestToCPCThread(app, cpcRequest, msg, response).start();
        } catch (final Throwable e) {
            log.log(Level.WARNING, e.toString(), e);
            response.addError(CPErrors.Global.SYSTEM, new String[] {});
            sendResponse(msg, response);
            logUserActionResponse(response);
        }
    } // receiveMessage(CreateFolderArchiveRequestMessage)

    public void receiveMessage(final MoveJobRequestMessage msg) {
        logEntering(msg);
        logUserActionRequest(msg);

        // The finally block sends the response on every path, including both returns for an
        // existing archive.
        final SourceManifestCopyJob job = msg.getJob();

        final CopyJobResponseMessage response = new CopyJobResponseMessage();

        try {
            // Looks for an archive in a folder named after the source guid inside the new
            // location; for example location /mnt/b and source 42 give /mnt/b/42.
            final String findArchiveFolder = msg.getNewArchiveLocation() + "/" + job.getSourceGuid();
            // NOTE: that we just test for a fully qualified archive. We do not
            // support random files/folders in a folder as an archive.
            final Properties archiveProperties = getBackupController().findArchive(findArchiveFolder);
            if (LangUtils.hasElements(archiveProperties)) {

                // an archive for the same source computer at the current
                // location is ignored; otherwise switch to attach
                final BackupServerProperties archiveServerProps = new BackupServerProperties(archiveProperties);
                boolean sameLocation = false;
                // An archive that belongs to the same source and already sits where that source's
                // manifest lives means there is nothing to move; the job is stopped and an empty
                // response is sent.
                if (archiveServerProps.getGuid() == job.getSourceGuid()) {
                    final BackupSource source = getBackupController().getBackupSource(job.getSourceGuid(), job.getTargetGuid());
                    if (source != null) {
                        final String newLocation = archiveServerProps.getLocation();
                        final String sourcePath = source.getManifestMgr().getManifestPath();
                        // compare OS specific to be sure
                        sameLocation = FileUtility.equals(newLocation, sourcePath);
                    }
                }
                if (sameLocation) {
                    log.fine("  Unable to move archive, archive already exists. Same location, ignore. archive=" + archiveProperties);
                    // done!
                    job.stop(true);
                    return;
                }
                log.fine("  Unable to move archive, archive already exists. Switch to attach. archive=" + archiveProperties);
                // Any other archive found there is returned so the client can switch to attaching
                // it instead of moving.
                response.setArchiveProperties(archiveProperties);
                return;
            }

            // get ready for the copy operation by (maybe) adding the files to
            // the copy queue
            getBackupController().setupMoveManifest(job, msg.getNewArchiveLocation());
            response.setJob(job);

            if (!job.isError()) {
                // go ahead and copy it
                log.info("Moving manifest, " + job);
                // With no errors the job goes to the file copier and the response carries the job.
                app.getFileCopier().add(job);
            } else if (job.getFirstError().equals(CopyJob.Error.FILE_NOT_FOUND)) {
                // source missing so we just change the config to point
                // to the new location and let that be OK
                response.setJob(null);
                // When the manifest to move no longer exists, nothing is copied: the response
                // carries no job and sourceMissing, and the config is pointed at the new location
                // instead. Any other job error is only reported through the job in the response.
                response.setSourceMissing(true);

                // set the new locator for the source
                final boolean self = job.getSourceGuid() == app.getGuid();
                // When this computer is the source, the config is keyed by the target guid;
                // otherwise by the source guid. So a move of this computer's backup to target 7
                // updates config 7, while a move of computer 42's archive updates config 42.
                final long guid = self ? job.getTargetGuid() : job.getSourceGuid();
                final ComputerConfig cc = app.getConfig().socialNetwork.computerConfigs.get(guid);
                cc.manifestPath.setValue(msg.getNewArchiveLocation());
                cc.manifestPathDefault.setValue(false);
                app.getConfig().save(true);
                // push the change to main UI
                app.getUI().sendConfigResponse(null);
                // push the change upstream to CPC
                app.getPeer().sendCPCStoreConfig();
            }
        } catch (final InvalidArchiveException e) {
            // An invalid archive at the destination is reported on the response.
            log.warning(e.getMessage());
            response.addError(CPErrors.Import.INVALID_ARCHIVE, new String[] {});
        } catch (final Throwable e) {
            // Other failures are recorded on the job as SYSTEM and the job is stopped, instead of
            // adding an error to the response.
            log.log(Level.WARNING, e.getMessage(), e);
            job.setError(CopyJob.Error.SYSTEM);
            job.stop(true);
        } finally {
            // send response or update message
            sendResponse(msg, response);
            logUserActionResponse(response);
        }
    } // receiveMessage(MoveJobRequestMessage)

    public void receiveMessage(final FindArchiveRequestMessage msg) {
        logEntering(msg);
        logUserActionRequest(msg);
        final FindArchiveResponseMessage response = new FindArchiveResponseMessage();

        try {
            // An archive found at the path is returned; empty properties give ARCHIVE_NOT_FOUND,
            // an invalid archive INVALID_ARCHIVE and anything else SYSTEM, and the finally block
            // always replies.
            final Properties archiveProperties = app.getBackupController().findArchive(msg.getPath());
            if (LangUtils.hasElements(archiveProperties)) {
                response.setArchive(archiveProperties);
            } else {
                response.addError(CPErrors.Import.ARCHIVE_NOT_FOUND, new String[] {});
            }
        } catch (final InvalidArchiveException e) {
            response.addError(CPErrors.Import.INVALID_ARCHIVE, new String[] {});
        } catch (final Throwable e) {
            log.log(Level.WARNING, e.toString(), e);
            response.addError(CPErrors.Global.SYSTEM, new String[] {});
        } finally {
            sendResponse(msg, response);
            logUserActionResponse(response);
        }
    } // receiveMessage(FindArchiveRequestMessage)

    public void receiveMessage(final AttachArchiveRequestMessage msg) {
        logEntering(msg);
        logUserActionRequest(msg);

        // Failed checks add their specific error and then throw a bare RuntimeException; the catch
        // only adds SYSTEM when no error was set, so the client sees the specific cause.
        final AttachArchiveResponseMessage response = new AttachArchiveResponseMessage();
        try {
            final Properties details = msg.getArchiveProperties();
            if (details == null) {
                throw new RuntimeException("Must specify archive properties.");
            }

            final BackupServerProperties archive = new BackupServerProperties(details);
            if (archive.isEmpty()) {
                throw new RuntimeException("Must provide archive properties.");
            }

            // The archive folder is taken from the archive properties in safe-path form, and its
            // parent is the location stored as the manifest path. For example, an archive at
            // /mnt/b/42 gives parent /mnt/b.
            final String attachLocation = Path.getSafePath(archive.getLocation());
            final String attachParentLocation = new File(attachLocation).getParent();
            final File file = new File(attachLocation);
            // The archive folder must be an existing, readable and writable directory and must
            // then pass a write test; the first failure found is logged and answered with
            // INVALID_MANIFEST_PATH.
            if (!FileUtility.isDirectory(file) || !file.exists() || !file.canRead() || !file.canWrite()) {
                log.log(Level.WARNING,
                    String.format("Unable to attach, invalid location; directory=%b, exists=%b, canRead=%b, canWrite=%b, location=%s", FileUtility.isDirectory(file), file.exists(),
                        file.canRead(), file.canWrite(), attachLocation));
                response.addError(CPErrors.Global.INVALID_MANIFEST_PATH, new String[] {});
                throw new RuntimeException();
            }
            // Now test for write permissions
            try {
                final WriteAccessTest test = new WriteAccessTest(attachLocation);
                test.performTest();
            } catch (final Throwable e) {
                log.log(Level.WARNING, "Unable to attach, failed to write to location: " + attachLocation);
                response.addError(CPErrors.Global.INVALID_MANIFEST_PATH, new String[] {});
                throw new RuntimeException();
            }
            // Check if the backup path is already in use.
            final boolean self = archive.getGuid() == app.getGuid();
            if (self && getBackupController().isDrivePathUsed(attachParentLocation)) {
                log.warning("Unable to attach, drive already using location. dst=" + attachParentLocation);
                response.addError(CPErrors.Global.DRIVE_PATH_ALREADY_USED, new String[] {});
                throw new RuntimeException();
            }

            // this stores its config for the source
            BackupSource src = null;
            // An archive of another computer is looked up as that computer's source; this
            // computer's own archive is looked up by child guid, and with no child guid no source
            // is searched.
            if (!self) {
                src = getBackupController().getBackupSource(archive.getGuid());
            } else if (msg.getChildGuid() != null) {
                src = getBackupController().getBackupSource(app.getGuid(), msg.getChildGuid());
            }
            // A source already in use for backup is switched to the new location directly, without
            // asking the CPC.
            if (src != null && src.isUsingForBackup()) {
                final String manifestPath = Path.getSafePath(src.getManifestMgr().getManifestPath());
                // attaching to the archive's current location does nothing
                if (LangUtils.equals(manifestPath, attachLocation)) {
                    log.warning("User attempted to attach an archive into same location. " + manifestPath);
                    sendResponse(msg, response);
                    return;
                }
                try {
                    // report the original archive with its current size
                    final BackupServerProperties originalArchive = src.getManifestMgr().getServerProperties();
                    // set current size of original manifest
                    final long size = FileUtility.calcDiskUsage(new File(manifestPath));
                    originalArchive.setSize(size);
                    response.setOriginalArchive(originalArchive);
                } catch (final IOException e) {
                    log.info("Attach, no original archive existed at " + manifestPath);
                }
                // we have a network (backup or backuptarget) so we
                // simply command a switch to the attached location
                getBackupController().attach(src, attachParentLocation);
                // send response
                sendResponse(msg, response);
                logUserActionResponse(response);
                return;
            }

            Long childGuid = msg.getChildGuid();
            // This computer's archive with no child guid becomes a new child computer with a
            // freshly generated guid.
            if (self && childGuid == null) {
                // generate my guid and create child config for this path
                childGuid = UniqueId.generateId();
            }

            // The config to update belongs to the child computer for this computer's own archive,
            // and to the archive's computer otherwise.
            final long guid = self ? childGuid : archive.getGuid();

            final ComputerConfig cc = app.getConfig().socialNetwork.computerConfigs.get(guid);
            cc.manifestPath.setValue(attachParentLocation);
            cc.manifestPathDefault.setValue(false);
            app.getConfig().save(true);

            final CPCRequestMessage cpcRequest;
            // A new child needs the CPC to save it under the parent folder's name; every other
            // case asks the CPC to establish the network from the archive's computer to the child
            // or to this computer.
            if (self && msg.getChildGuid() == null) {
                // a new child path: have CPC save the new drive with its name
                final String name = new Path(attachParentLocation, true).getName();
                cpcRequest = new CPCSaveChildComputerMessage(childGuid, name, true);
                log.info(String.format("ATTACH, create new drive - %d at %s", childGuid, attachParentLocation));
            } else {
                // establish network and test/create addressing
                final long srcGuid = archive.getGuid();
                final long dstGuid = self ? msg.getChildGuid() : app.getGuid();
                cpcRequest = new CPCEstablishNetworkRequestMessage(srcGuid, dstGuid, true);
                log.info(String.format("ATTACH, establish network with CPC. %d to %d at %s", srcGuid, dstGuid, attachParentLocation));
            }
            new UIRequestToCPCThread(app, cpcRequest, msg, response).start();
        } catch (final Throwable e) {
            // Only failures without a specific error get SYSTEM added before the reply.
            if (response.isSuccess()) {
                log.log(Level.WARNING, e.toString(), e);
                response.addError(CPErrors.Global.SYSTEM, new String[] {});
            }
            sendResponse(msg, response);
            logUserActionResponse(response);
        }
    } // receiveMessage(AttachArchiveRequestMessage)

    public void receiveMessage(final DeleteArchiveRequestMessage msg) {
        logEntering(msg);
        logUserActionRequest(msg);

        // setup the user request to delete the archive on next
        // original source manifest load
        final BackupServerProperties archiveProperties = new BackupServerProperties(msg.getArchiveProperties());
        final String loc = archiveProperties.getLocation();
        getBackupController().deleteOldBackupArchive(loc);
    }

    public void receiveMessage(final RestorePrivateKeyRequest msg) {
        logEntering(msg);
        logUserActionRequest(msg);

        final RestorePrivateKeyResponse response = new RestorePrivateKeyResponse();
        try {
            final BackupController bc = getBackupController();

            // One security key entry is added per requested source guid, in request order; on a
            // failure the entries added so far stay in the response along with a SYSTEM error.
            final List<Long> sourceGuids = msg.getSourceGuids();
            // Each Long is unboxed, so a null element throws and is reported as SYSTEM.
            for (final long guid : sourceGuids) {
                final SecurityKeyInfo info = bc.getSecurityKeyInfo(guid);
                response.addSecurityKeyInfo(info);
            }
        } catch (final Throwable e) {
            log.log(Level.WARNING, e.toString(), e);
            response.addError(CPErrors.Global.SYSTEM, new String[] {});
        } finally {
            sendResponse(msg, response);
            logUserActionResponse(response);
        }
    }

    public void receiveMessage(final SendNotificationRequestMessage msg) {
        logEntering(msg);
        logUserActionRequest(msg);
        // The notification, its delivery method and its parameters are passed to the peer; no
        // reply is sent.
        app.getPeer().sendNotificationRequest(msg.getNotification(), msg.getDeliveryMethod(), msg.getParams());
    }

    public void receiveMessage(final SetupTwitterRequestMessage msg) {
        logEntering(msg);
        logUserActionRequest(msg);

        // The Twitter account details are forwarded to the CPC; the thread sends the response.
        final CPCSetupTwitterRequestMessage cpcRequest = new CPCSetupTwitterRequestMessage(msg.getUserId(), msg.getScreenName(), msg.getAccessToken(),
            msg.getAccessTokenSecret());
        final SetupTwitterResponseMessage response = new SetupTwitterResponseMessage();
        new UIRequestToCPCThread(app, cpcRequest, msg, response).start();
    }

    public void receiveMessage(final SimpleRequestMessage msg) {
        // Only logged; no action and no reply.
        logEntering(msg);
        logUserActionRequest(msg);
    }

    public void receiveMessage(final ChangeDataPasswordRequestMessage msg) {
        logEntering(msg);
        logUserActionRequest(msg);
        final ComputerUniqueId id = app.getComputerUniqueId();

        // Failed checks throw after setting any specific error, and the catch only adds SYSTEM
        // when none was set, as in the attach handler.
        final SimpleResponseMessage response = new SimpleResponseMessage(SimpleRequestMessage.MessageId.CHANGE_DATA_PASSWORD);
        try {
            // Only the PrivatePassword security model has a data password to change.
            if (!id.getSecurityKeyType().equals(SecurityKeyType.PrivatePassword)) {
                throw new Exception("Unable to change data password, invalid security model. type=" + id.getSecurityKeyType());
            }

            final PublicKey pub = id.getPublicKey();
            if (pub == null) {
                throw new Exception("Unable to change data password, no public key exists.");
            }

            // The current password must recover the private key from the stored public key; a null
            // result means the password is wrong and CURRENT_PASSWORD is returned.
            final PrivateKey pvt = pub.getPrivateKey(msg.getCurrentPassword());
            if (pvt == null) {
                response.addError(CPErrors.ChangePassword.CURRENT_PASSWORD, new String[] {});
                throw new Exception();
            }

            // The new public key is built from the recovered private key and the new password; the
            // private key is reused, not regenerated.
            final PublicKey newPub = PublicKey.create(pvt, msg.getNewPassword());

            // CPC reachability is checked before the request is handed to a thread, so an offline
            // CPC gives CPC_UNAVAILABLE immediately.
            final RemotePeer cpc = app.getPeer().connectCPC(false);
            if (cpc == null) {
                response.addError(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
                throw new Exception();
            }

            final CPCSecurityKeyTypeRequestMessage cpcMsg = new CPCSecurityKeyTypeRequestMessage(newPub);
            // The thread sends the response once the CPC answers; nothing is changed locally here.
            new UIRequestToCPCThread(app, cpcMsg, msg, response).start();
        } catch (final Throwable e) {
            if (response.isSuccess()) {
                log.log(Level.WARNING, e.toString(), e);
                response.addError(CPErrors.Global.SYSTEM, new String[] {});
            }
            sendResponse(msg, response);
            logUserActionResponse(response);
        }
    }

    public void receiveMessage(final UserActivityMessage msg) {
        logEntering(msg);
        // The client's last activity time is passed to the backup controller; no reply is sent.
        app.getBackupController().setUserActivity(msg.getLastActivity());
    }
}
