/*
 * Runs the service's peer networking: it routes session messages, keeps the peer group in step
 * with the social network model, and handles handshakes, listening and requests to the CPC peer.
 * The constructor attaches config listeners and four system checks, and only deauthorize detaches
 * them. start() moves my computer to the listen location, re-adds the backup agent and rebuilds
 * the peer list; listen() and updateListen() start or stop connection discovery around the
 * listening socket. Most CPC requests first call connectCPC, which can block until a timeout, and
 * send only if the CPC peer is then connected. Store-config requests without a context are merged
 * through a lock-guarded pending flag and a delayed background thread.
 */
package com.ixlatra.service.peer;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPConstant;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.PublicKey;
import com.ixlatra.common.User;
import com.ixlatra.common.alert.BackupArchiveCorruptionAlert;
import com.ixlatra.common.alert.BackupSevereAlert;
import com.ixlatra.common.alert.BackupWarningAlert;
import com.ixlatra.common.alert.CustomAlert;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.config.RemoteServiceConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.ServicePeerConfig;
import com.ixlatra.common.cpc.message.CPCAlertListBroadcastMessage;
import com.ixlatra.common.cpc.message.CPCAlertMessage;
import com.ixlatra.common.cpc.message.CPCChangePasswordMessage;
import com.ixlatra.common.cpc.message.CPCGetConfigMessage;
import com.ixlatra.common.cpc.message.CPCSecurityKeyTypeRequestMessage;
import com.ixlatra.common.cpc.message.CPCSendNotificationRequestMessage;
import com.ixlatra.common.cpc.message.CPCSlaveVersionMessage;
import com.ixlatra.common.cpc.message.CPCSocialNetworkChangedMessage;
import com.ixlatra.common.cpc.message.CPCStoreConfigMessage;
import com.ixlatra.common.cpc.message.CPCVersionMessage2;
import com.ixlatra.common.cpc.message.ICPCSourceMessage;
import com.ixlatra.common.cps.message.CPSRequestMessage;
import com.ixlatra.common.net.ConnectionDiscoveryClient;
import com.ixlatra.common.net.ConnectionDiscoveryStatus;
import com.ixlatra.common.net.ConnectionDiscoveryStatusEvent;
import com.ixlatra.common.peer.PeerAgentController;
import com.ixlatra.common.peer.PeerAppController;
import com.ixlatra.common.peer.message.ISourceMessage;
import com.ixlatra.common.peer.message.ITargetMessage;
import com.ixlatra.common.peer.message.RemoteServiceConfigMessage;
import com.ixlatra.common.peer.message.VersionMessage;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ComputerUniqueId;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.backup.CPCAlertCheck;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.IModelObserver;
import com.ixlatra.service.model.Model;
import com.ixlatra.service.model.SocialNetworkModel;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.crypto.StringHasher;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.exception.DebugException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.net.NetworkInterfaceWatcher;
import com.renrilin.peer.Peer;
import com.renrilin.peer.PeerEventAdapter;
import com.renrilin.peer.PeerGroup;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.event.ConnectAttemptCycleFailedEvent;
import com.renrilin.peer.event.DisconnectedEvent;
import com.renrilin.peer.event.JoinEvent;
import com.renrilin.peer.exception.AgentExistsException;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.message.KeepAliveMessage;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.watcher.SystemWatcher;

import java.net.InetAddress;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Acts as the model observer that rebuilds peers, the connection test provider handed to
 * ConnectionDiscoveryClient, and the network interface handler whose changedAddresses resets
 * connect attempts.
 */
public class PeerController extends PeerAgentController implements IModelObserver,
        ConnectionDiscoveryClient.IConnectionTestProvider, NetworkInterfaceWatcher.INetworkInterfaceHandler {

    private static final Logger log = Logger.getLogger(PeerController.class.getName());

    /**
     * Milliseconds (60 s) that connectCPC(boolean) passes on as its wait for the CPC connection.
     */
    public static final long WAIT_FOR_CPC_TO_CONNECT_AND_LOGIN = 60000;

    /**
     * These four checks are added to SystemWatcher in the constructor and removed only in
     * deauthorize, not in stop.
     */
    private final CPCConnectCheck cpcConnectCheck;
    private final CPCSafetyConnectCheck cpcSafetyCheck;
    private final ReauthorizeCheck reauthCheck;
    private final CPCAlertCheck cpcAlertCheck;
    /**
     * Not final because start() creates a new instance on each call; stop() removes whichever
     * instance is stored here.
     */
    private CPCAutoRegisterRetry autoRegisterCheck;

    /**
     * Set by initPeer and null before it, so every discovery method checks for null and does
     * nothing until then.
     */
    private ConnectionDiscoveryClient connClient;

    /**
     * Guards cpcStoreConfigPending, which stays true while a delayed store-config thread started
     * without a context is outstanding; any further context-less call made in that time is
     * dropped.
     */
    private ReentrantLock cpcStoreConfigLock = new ReentrantLock();
    private boolean cpcStoreConfigPending;

    /**
     * Wraps this controller and is passed to each config value in addConfigListeners;
     * removeConfigListeners detaches it by the same reference.
     */
    private final IListener listener = new Listener(this);

    /**
     * The constructor already has global side effects: the social model gets this observer, and
     * the checks and config listeners are registered at once. The observer is added before the
     * checks exist, which is harmless because modelChanged returns while peer is still null.
     */
    public PeerController(CPService app, IMessageProvider provider) {
        super(app, provider);

        getApp().getModel().getSocial().addObserver(this);

        this.cpcConnectCheck = new CPCConnectCheck(app);
        this.cpcSafetyCheck = new CPCSafetyConnectCheck(app);
        this.reauthCheck = new ReauthorizeCheck(app);
        this.cpcAlertCheck = new CPCAlertCheck(app);
        addSystemChecks();
        addConfigListeners();
    }

    /**
     * The app field comes from the superclass, and this cast fails with ClassCastException if it
     * is not a CPService.
     */
    private CPService getApp() {
        return (CPService) this.app;
    }

    /**
     * Returns null when the social model has no computer with the remote peer's guid.
     */
    protected Computer getComputer(final RemotePeer p) {
        return getApp().getModel().getSocial().getComputer(p.getGuid());
    }

    protected BackupController getBackup() {
        return (BackupController) getApp().getBackup();
    }

    public CPCSafetyConnectCheck getCpcSafetyCheck() {
        return cpcSafetyCheck;
    }

    /**
     * Messages are routed by their registered class: keep-alive, source and target messages go to
     * this controller through one proxy, while CPC source messages and CPS requests go through a
     * second proxy to a separate CPCReceiver.
     */
    @Override
    public void startUp(Session session) throws AgentStartUpException {
        MessageReceiverProxy defaultProxy = new MessageReceiverProxy(this);
        session.setMessageReceiver(defaultProxy, KeepAliveMessage.class);
        session.setMessageReceiver(defaultProxy, ISourceMessage.class);
        session.setMessageReceiver(defaultProxy, ITargetMessage.class);

        MessageReceiverProxy cpcProxy = new MessageReceiverProxy(new CPCReceiver(getApp()));
        session.setMessageReceiver(cpcProxy, ICPCSourceMessage.class);
        session.setMessageReceiver(cpcProxy, CPSRequestMessage.class);
    }

    @Override
    public void start() throws PeerException {
        // set my computer address to the listen location
        Computer myComputer = getApp().getMyComputer();
        ILocation location = getApp().getListenLocation();
        log.finer("PeerController: Changing myComputer location to config location=" + location + ", myComputer="
                + myComputer);
        myComputer.setAddress(location.getAddress());
        myComputer.setPort(location.getPort());
        log.finer("PeerController: My computer after listen location change: " + myComputer);

        super.start();

        // The peer can still be null here if the base start did not create one, and then agent
        // setup and the attempt limit are skipped.
        if (peer != null) {
            try {
                // Removing first means re-adding does not normally throw AgentExistsException; the
                // catch only logs if it still does.
                peer.removeAgent(getBackup());
                peer.addAgent(getBackup());
            } catch (AgentExistsException e) {
                log.log(Level.WARNING, "Backup agent already exists! " + e, e);
            }

            // The group's maximum connect attempts come from config each time start() runs.
            int max = getApp().getConfig().servicePeer.maxConnectAttempts.getValue().intValue();
            peer.getPeerGroup().setMaxAttempts(max);
        }

        // A direct call builds the peer list from the current social model now instead of waiting
        // for its next change.
        modelChanged(getApp().getModel().getSocial());

        // Auto-registration runs once here if enabled; the CPCAutoRegisterRetry check registered
        // after it stays with SystemWatcher until stop().
        if (Authorizer.isAutoRegister()) {
            Authorizer.autoRegister();
        }

        autoRegisterCheck = new CPCAutoRegisterRetry(getApp());
        SystemWatcher.addSystemCheck(autoRegisterCheck);
    }

    @Override
    protected void initPeer(PeerLocation loc) {
        // The base setup runs first so that the client below can bind to the peer it creates.
        super.initPeer(loc);

        // A new client replaces connClient on every call, and the removal below drops an earlier
        // registered one before the new one is added.
        connClient = new ConnectionDiscoveryClient(peer, this);

        try {
            peer.removeAgent(connClient);
            peer.addAgent(connClient);
        } catch (AgentExistsException e) {
            log.log(Level.WARNING, "Connection Test agent already exists! " + e, e);
        }
    }

    /**
     * Read from config on every call, so changes apply without a restart.
     */
    public boolean isPortMappingEnabled() {
        boolean enabled = getApp().getConfig().servicePeer.portMappingEnabled.getValue().booleanValue();
        return enabled;
    }

    /**
     * Return the CPC which is the current connection discovery server.
     */
    public RemotePeer getServerRemotePeer() {
        RemotePeer cpc = getCPC();
        return cpc;
    }

    /**
     * Discovery runs only while the CPC is logged in and the social model reports remote peers in
     * use for my guid; in every other logged-in case the client is stopped. It is called after
     * listen, after each model change and after updateListen.
     */
    public void startConnectionDiscovery() {
        if (connClient != null) {
            if (isCPCLoggedIn()) {
                Peer p = getPeer();
                // -1 is used as my guid when there is no peer yet.
                long myGuid = p != null ? p.getGuid() : -1;

                boolean usingRemote = getApp().getModel().getSocial().hasRemotePeersInUse(myGuid);
                if (usingRemote) {
                    // This is the non-forced start; forceStartConnectionDiscovery is the only
                    // caller that passes true.
                    connClient.start(false);
                } else {
                    connClient.stop();
                }
            } else {
                log.fine("Not logged into authority, do not start connection discovery.");
            }
        }
    }

    private void stopConnectionDiscovery() {
        if (connClient != null) {
            connClient.stop();
        }
    }

    public void wakeupConnectionDiscovery() {
        if (connClient != null) {
            connClient.wakeup();
        }
    }

    public void forceStartConnectionDiscovery() {
        if (connClient != null) {
            connClient.start(true);
        }
    }

    public ConnectionDiscoveryClient getConnectionDiscoveryClient() {
        return connClient;
    }

    /**
     * When network addresses have changed, will want to reset our number of connection attempts.
     */
    public void changedAddresses(final Collection<InetAddress> added, final Collection<InetAddress> removed) {
        // Neither collection is inspected, so any address change, even one unrelated to the listen
        // address, resets the attempts.
        resetConnectAttempts();
    }

    /**
     * On success discovery is started. On failure the exception is rethrown only if the peer was
     * already on the wildcard address; otherwise my computer and the saved config location are
     * rewritten to the wildcard with the same port, and the exception is not rethrown, so the
     * caller sees no error.
     */
    @Override
    protected void listen() throws PeerException {
        try {
            peer.listen();
            log.info("Backup LISTENING on " + app.getListenLocation());
            startConnectionDiscovery();
        } catch (PeerException e) {
            PeerLocation location = peer.getLocation();
            if ("0.0.0.0".equals(location.getAddress())) {
                throw e;
            }

            // revert to the wildcard address
            String revertedAddress = "0.0.0.0:" + location.getPort();
            log.warning("Failed to start peer on " + location + ".  Reverting address to " + revertedAddress);
            getApp().getMyComputer().setAddress("0.0.0.0");

            ServiceConfig config = getApp().getConfig();
            config.location.setValue(revertedAddress);
            config.save();
        }
    }

    @Override
    public void stop() {

        // The base stop runs before discovery is stopped and the auto-register check is removed;
        // config listeners and the constructor's checks stay in place.
        super.stop();
        stopConnectionDiscovery();
        SystemWatcher.removeSystemCheck(autoRegisterCheck);
    }

    /**
     * Every peer in the group is disconnected and removed, then config listeners and system checks
     * are detached and the controller is stopped. A later start() does not re-add the
     * constructor's checks or listeners; it re-adds only the auto-register check.
     */
    public void deauthorize() {
        // stop all peers
        if (this.peer != null) {
            PeerGroup list = this.peer.getPeerGroup();
            List<RemotePeer> peers = list.getPeers();
            for (RemotePeer p : peers) {
                list.removeAndDisconnectPeer(p.getGuid());
            }
        }
        removeConfigListeners();
        removeSystemChecks();

        stop();
    }

    /**
     * Each value fires one event type, and each type maps to a handleEvent overload below: the
     * authority change resets the CPC address, the listen-for-backup change calls
     * updateListen(false), and the location change calls updateListen(true).
     */
    private void addConfigListeners() {
        getApp().getConfig().servicePeer.authority
                .addListener(listener, ServicePeerConfig.Events.AuthorityModifiedEvent.class);
        getApp().getConfig().servicePeer.listenForBackup.addListener(listener,
                ServicePeerConfig.Events.ListenForBackupModifiedEvent.class);
        getApp().getConfig().location.addListener(listener, ServiceConfig.Events.LocationModifiedEvent.class);
    }

    private void removeConfigListeners() {
        getApp().getConfig().servicePeer.authority.removeListener(listener);
        getApp().getConfig().servicePeer.listenForBackup.removeListener(listener);
        getApp().getConfig().location.removeListener(listener);
    }

    private void addSystemChecks() {
        SystemWatcher.addSystemCheck(this.cpcConnectCheck);
        SystemWatcher.addSystemCheck(this.cpcSafetyCheck);
        SystemWatcher.addSystemCheck(this.reauthCheck);
        SystemWatcher.addSystemCheck(this.cpcAlertCheck);
    }

    private void removeSystemChecks() {
        SystemWatcher.removeSystemCheck(this.cpcConnectCheck);
        SystemWatcher.removeSystemCheck(this.cpcSafetyCheck);
        SystemWatcher.removeSystemCheck(this.reauthCheck);
        SystemWatcher.removeSystemCheck(this.cpcAlertCheck);
    }

    /**
     * A joining peer with no computer in the model is disconnected at once. Otherwise the
     * instigating side sends the first version message, and the other side replies in
     * receiveMessage(VersionMessage). Example: with my guid 100, a backup peer with guid 250 gets
     * our message because 100 < 250, while a peer with guid 50 must send first and is answered
     * there.
     */
    @Override
    protected void onJoined(final RemotePeer remotePeer) {
        log.entering("PeerController", "onSourceJoined", new Object[]{remotePeer});

        long myGuid = app.getGuid();
        Computer them = app.getComputer(remotePeer.getGuid());
        if (them == null) {
            log.log(Level.WARNING, "Closing connection to unknown peer, peerId=" + remotePeer.getGuid());
            remotePeer.disconnect();
            return;
        }

        // all connections with CPC/Host used for backup-related activities,
        // so they always instigate.
        // Backup peers only instigate if our guid is smaller than the remote
        // peer's guid.
        boolean instigator = them.isCpc() || them.isHost() || myGuid < them.getGuid();
        if (instigator) {
            // send the version message matching the remote computer type
            if (them.isCpc()) {
                // The CPC gets a version message with a minimumVersion property and this
                // computer's properties; a slave server gets the slave version message flagged by
                // whether it is a target; every other computer gets a plain VersionMessage.
                CPCVersionMessage2 msg;
                msg = new CPCVersionMessage2(CPVersion.getVersion());
                // Concatenating with an empty string turns the minimum version into the string the
                // property map stores.
                msg.setProperty("minimumVersion", "" + CPVersion.getMinimumVersion());
                getApp().addComputerProperties(msg.getProperties());
                sendMessage(remotePeer, msg);
            } else if (them.isSlaveServer()) {
                boolean using = them.isTarget();
                sendSlaveVersionMessage(remotePeer, using);
            } else {
                sendMessage(remotePeer, new VersionMessage(CPVersion.getVersion(), CPVersion.getMinimumVersion()));
            }
        }
    }

    /**
     * Does nothing, without logging, if the slave cluster is not a known peer or is not connected.
     */
    public void sendSlaveVersionMessage(long slaveClusterGuid, boolean usingSlaveCluster) {
        RemotePeer remotePeer = getRemotePeer(slaveClusterGuid);
        if (remotePeer != null && remotePeer.isConnected()) {
            sendSlaveVersionMessage(remotePeer, usingSlaveCluster);
        }
    }

    private void sendSlaveVersionMessage(RemotePeer remotePeer, boolean usingSlaveCluster) {
        // Besides the versions, the message carries the login key and the CPC computer's guid as
        // the master cluster guid, so the app's CPC computer must be set.
        PrivateKey loginKey = getApp().getModel().getLoginKey();
        long masterClusterGuid = getApp().getCPC().getGuid();
        CPCSlaveVersionMessage msg = new CPCSlaveVersionMessage(CPVersion.getVersion(), CPVersion.getMinimumVersion(),
                loginKey, masterClusterGuid, usingSlaveCluster);
        getApp().addComputerProperties(msg.getProperties());
        sendMessage(remotePeer, msg);
    }

    @Override
    public void receiveMessage(KeepAliveMessage msg) {
        // The level check skips building the log string when FINEST is off.
        if (log.isLoggable(Level.FINEST)) {
            log.finest("Received Keep Alive from " + msg.getRemotePeer());
        }
        // Each keep-alive passes the sender's guid to the backup controller's
        // sendLastConnectedToAuthority.
        getBackup().sendLastConnectedToAuthority(msg.getRemoteGuid(), false);
    }

    @Override
    public void receiveMessage(VersionMessage msg) {
        // The session is closed when the remote peer is missing, when this service is not
        // authorized, or when the remote computer is unknown.
        RemotePeer remotePeer = getRemotePeer(msg);
        if (remotePeer == null) {
            log.info("MISSING REMOTE PEER! Closing session.");
            msg.getSession().close();
            return;
        }

        long myGuid = app.getGuid();

        if (!getApp().getModel().isAuthorized()) {
            log.info("DENIED! Ignore connect, we are not authorized.");
            msg.getSession().close();
        } else {
            long remoteGuid = remotePeer.getGuid();
            Computer them = app.getComputer(remotePeer.getGuid());

            if (them == null) {
                log.info("DENIED! Remote computer not found for guid=" + remotePeer.getGuid());
                msg.getSession().close();
                return;
            }

            // all connections with CPC/Host used for backup-related activities,
            // so they always instigate.
            // Backup peers only instigate if our guid is smaller than the remote
            // peer's guid.
            boolean instigator = them.isHost() || myGuid < remoteGuid;
            // checkVersions decides only what the UI is told: connected, or disconnected with the
            // code from getDisconnectedCode and a retry time of 0. The reply and the connector
            // wakeup below run in both cases.
            boolean valid = checkVersions(remoteGuid, msg);

            if (valid) {
                getApp().getUI().sendComputerConnected(remoteGuid);
            } else {
                IComputer.DisconnectedCode dcode = getDisconnectedCode(remoteGuid);
                getApp().getUI().sendComputerDisconnected(remoteGuid, dcode, 0);
            }

            getApp().writeAppLog();

            if (!instigator) {
                sendMessage(remotePeer, new VersionMessage(CPVersion.getVersion(), CPVersion.getMinimumVersion()));
            }

            // Wakes the backup connector after every accepted handshake, whether the versions
            // matched or not.
            getApp().getBackupController().wakeupConnector();
        }
    }

    /**
     * Each element is cast to CustomAlert, so any other element type throws ClassCastException.
     * The model is saved and its observers notified even when the list is null or empty.
     */
    public void receiveMessage(CPCAlertListBroadcastMessage msg) {
        // Add every alert we receive
        AlertModel alertModel = getApp().getModel().getAlerts();

        List alerts = msg.getAlerts();
        if (LangUtils.hasElements(alerts)) {
            Iterator iter = alerts.iterator();
            while (iter.hasNext()) {
                CustomAlert a = (CustomAlert) iter.next();
                alertModel.add(a);
            }
        }
        getApp().getModel().save();
        alertModel.notifyObservers();
    }

    /**
     * Only the display name, the full listen address and the backup run window go into the XML
     * sent. If the peer is not connected nothing is sent, and any exception is logged as a
     * warning, not thrown.
     */
    public void sendRemoteServiceConfig(final long guid) {
        try {
            RemotePeer remotePeer = getRemotePeer(guid);
            if (remotePeer != null && remotePeer.isConnected()) {
                ServiceConfig config = getApp().getConfig();
                RemoteServiceConfig remoteConfig = new RemoteServiceConfig();
                remoteConfig.machineName.setValue(getApp().getMyComputer().getDisplayName());
                remoteConfig.location.setValue(config.getLocation().getFullAddress());
                remoteConfig.backupRunWindow.setValue(config.serviceBackup.backupRunWindow.getValue());
                sendMessage(remotePeer, new RemoteServiceConfigMessage(remoteConfig.toXmlString()));
            }
        } catch (Exception e) {
            DebugException de = new DebugException("Exception sending RemoteServiceConfigMessage " + e, e);
            log.log(Level.WARNING, "" + de.getMessage(), de);
        }
    }

    public void receiveMessage(RemoteServiceConfigMessage msg) {
        // Intentionally ignored.
    }

    @Override
    public void handleEvent(DisconnectedEvent event) {
        // After the base handling, the UI is told the computer is unreachable and when the next
        // retry is due.
        super.handleEvent(event);

        RemotePeer remotePeer = event.getTargetPeer();

        getApp().getUI().sendComputerDisconnected(remotePeer.getGuid(), IComputer.DisconnectedCode.UNREACHABLE,
                remotePeer.getNextRetryTime());
    }

    /**
     * Returns null when no remote peer in the group has the CPC computer's guid.
     */
    public RemotePeer getCPC() {
        return getRemotePeer(getApp().getCPC().getGuid());
    }

    /**
     * True only if the CPC remote peer exists, has a session, is connected and holds a LOGGED_IN
     * value of Boolean true; a missing value counts as false.
     */
    public boolean isCPCLoggedIn() {
        boolean loggedIn = false;
        RemotePeer cpc = getCPC();
        if (cpc != null) {
            Session session = cpc.getSession();
            if (session != null) {
                Boolean sessionValue = (Boolean) session.get(PeerAppController.SessionKeys.LOGGED_IN);
                loggedIn = cpc.isConnected() && sessionValue != null && sessionValue;
            }
        }
        return loggedIn;
    }

    /**
     * Connects to the CPC, waiting up to the 60 s default, then sends the current hash, the C42
     * hash of the new password and a public key built from this computer's private key and the
     * plaintext new password. A null return means only that the request was passed to sendRequest
     * under sessionId, not that the change succeeded; otherwise a CPC_UNAVAILABLE error carries
     * the CPC's full address.
     */
    public CPErrors.Error changePassword(String currentPasswordHash, String newPassword, long sessionId) {
        log.entering("PeerController", "changePassword");
        RemotePeer cpcPeer = connectCPC(false);

        if (cpcPeer != null && cpcPeer.isConnected()) {
            String newPasswordHash = StringHasher.C42.hash(newPassword);
            PrivateKey privateKey = getApp().getComputerUniqueId().getPrivateKey();
            PublicKey key = PublicKey.create(privateKey, newPassword);
            CPCChangePasswordMessage request = new CPCChangePasswordMessage(currentPasswordHash, newPasswordHash, key);
            sendRequest(cpcPeer, request, sessionId);
            return null;
        } else {
            return new CPErrors.Error(CPErrors.Global.CPC_UNAVAILABLE, getApp().getCPC().getFullAddress());
        }
    }

    /**
     * The SocialNetworkModel has changed. Now build the Connection List from the Social Network.
     */
    @Override
    public void modelChanged(final Model model) {
        log.entering("PeerController", "modelChanged");
        // Other models are ignored, and nothing runs with no peer or when not authenticated.
        if (model instanceof SocialNetworkModel) {
            log.info(SocialNetworkModel.class.getSimpleName() + " has changed, updating peers.");
            boolean deauthorized = !getApp().getModel().isAuthenticated();
            if (this.peer == null || deauthorized) {
                return;
            }

            PeerGroup list = this.peer.getPeerGroup();
            SocialNetworkModel sm = (SocialNetworkModel) model;
            // First pass: drop peers whose computer left the model, and drop the CPC peer if its
            // address or public address changed, so that the second pass adds it back with the new
            // locations.
            List<RemotePeer> peers = list.getPeers();
            for (RemotePeer p : peers) {
                Computer c = sm.getComputer(p.getGuid());
                if (c == null) {
                    list.removeAndDisconnectPeer(p.getGuid());
                } else if (c.isCpc() && (p.isEitherAddressDifferent(c, c.getPublicLocation()))) {
                    log.info("Reconnecting authority peer due to address changes. new: " + c.getLocation() + " / "
                            + c.getPublicLocation() + ", old: " + p.getLocation() + " / " + p.getPublicLocation());
                    list.removeAndDisconnectPeer(p.getGuid());
                }
            }

            // Second pass: every computer in the model goes through addToPeerList, which skips
            // self, children and computers without an address.
            List<Computer> computers = sm.getComputers();
            for (Computer c : computers) {
                addToPeerList(list, c);
            }
            // Discovery is re-evaluated because the set of remote peers in use may have changed.
            startConnectionDiscovery();
        }
    }

    private void addToPeerList(PeerGroup list, Computer c) {
        // Update the Peer List with every friend's Listen Location Except Me and Children
        if (c.isSelf() || c.isChild() || !LangUtils.hasValue(c.getAddress())) {
            return;
        }

        // Peers that pass shouldConnectToPeer are connected using both their location and their
        // public location; the others are only added, so they are known without a connection.
        PeerLocation location = c.getLocation();
        boolean connect = shouldConnectToPeer(c);

        if (connect) {
            ILocation publicLocation = c.getPublicLocation();
            list.connectPeer(location, publicLocation);
        } else {
            list.addPeer(location);
        }
    }

    /*
     * Connect to the authority, sources, available targets and restore servers; other peers are only added.
     */
    public final boolean shouldConnectToPeer(final Computer c) {
        // Don't connect to ourself
        if (c.getGuid() == getApp().getGuid()) {
            return false;
        }

        if (c.isCpc()) {
            return true;
        } else if (c.isSource() || c.isAvailableTarget()) {
            return true;
        } else if (c.isRestoreServer()) {
            // we want to keep connected to restore servers
            return true;
        }

        return false;
    }

    /**
     * The alert is sent only when the CPC guid is connected and its remote peer exists. If it was
     * not sent, because there was no connection or sendRequest returned false, it is stored in the
     * model and saved for later, except for the three backup alert types, which are dropped.
     * Returns whether it was sent.
     */
    public boolean sendCPCAlert(IAlert alert) {
        boolean sent = false;

        long cpc = getApp().getModel().getSocial().getCPC().getGuid();
        RemotePeer cpcPeer = getCPC();

        if (isConnected(cpc) && cpcPeer != null) {
            CPCAlertMessage request = new CPCAlertMessage(alert);
            sent = sendRequest(cpcPeer, request);
        } else {
            log.log(Level.WARNING, "Unable to send alert to CPC, CPC is not connected. alert=" + alert.getGuid());
        }

        // Things don't work out - send later
        if (!sent && !(alert instanceof BackupWarningAlert) && !(alert instanceof BackupSevereAlert)
                && !(alert instanceof BackupArchiveCorruptionAlert)) {
            log.info("Unable to send alert to CPC, store for later sending. alert=" + alert);
            getApp().getModel().addCPCAlert(alert);
            getApp().getModel().save();
        }

        return sent;
    }

    public boolean sendCPCRequest(IRequestMessage message) {
        // getCPC can return null here and is passed straight to the base sendRequest.
        return super.sendRequest(getCPC(), message);
    }

    public void sendCPCStoreConfig() {
        sendCPCStoreConfig(null);
    }

    /**
     * Returns at once unless the CPC is logged in. With a null context, calls are merged: one
     * thread waits 5 s and sends the config as it stands then, and calls made while it is pending
     * are skipped. Example: calls at 0 s, 2 s and 4 s start one thread, which sends at about 5 s.
     * With a context, each call starts its own thread at once and never touches the pending flag.
     */
    public void sendCPCStoreConfig(final Object context) {
        if (!isCPCLoggedIn()) {
            if (log.isLoggable(Level.FINER)) {
                log.finer("Skip sending config to CPC, not logged in.");
            }
            return;
        }

        final PeerController self = this;

        // wrap in a Thread so we don't hold up clients that call this method.
        if (context == null) {
            try {
                // Waits at most 1 s for the lock; on timeout or interrupt the call returns without
                // setting the pending flag.
                boolean locked = cpcStoreConfigLock.tryLock(1, TimeUnit.SECONDS);
                if (!locked) {
                    DebugException e = new DebugException("Unable to send config to CPC, waited 1s for lock.");
                    log.log(Level.WARNING, e.getMessage(), e);
                    return;
                }
                if (cpcStoreConfigPending) {
                    log.fine("SKIP, config is already being stored.");
                    return;
                } else {
                    log.fine("LOCK, sending config to CPC in 5 seconds.");
                    cpcStoreConfigPending = true;
                }
            } catch (InterruptedException e) {
                return;
            } finally {
                // Unlocks only if the lock is held, because tryLock may have timed out or been
                // interrupted.
                if (cpcStoreConfigLock.isHeldByCurrentThread()) {
                    cpcStoreConfigLock.unlock();
                }
            }
        }

        Thread thread = new Thread(new Runnable() {
            public void run() {

                try {
                    if (context == null) {
                        Thread.sleep(5000); // sleep 5 seconds so we can combine near-by calls, only when no context
                    }
                    // Attempt to connect to the CPC before sending
                    self.connectCPC(false, 10 * 1000);

                    ServiceConfig config = getApp().getConfig();
                    RemotePeer cpc = getCPC();

                    if (cpc != null && cpc.isConnected()) {
                        try {
                            log.fine("Sending CPCStoreConfigMessage.");
                            String configXml = config.toXmlString();
                            // The config date goes with the XML, and the context is passed to
                            // sendRequest; it is null for merged calls.
                            sendRequest(cpc, new CPCStoreConfigMessage(config.configDate.getValue(), configXml),
                                    context);
                        } catch (Exception e) {
                            DebugException de = new DebugException("Exception sending CPCStoreConfigMessage.", e);
                            log.log(Level.WARNING, "" + de.getMessage(), de);
                        }
                    }
                } catch (InterruptedException e) {
                    return;
                } finally {
                    // The pending flag is cleared under the lock in finally, so a failed, skipped
                    // or interrupted send still lets the next context-less call go ahead.
                    if (context == null) {
                        try {
                            cpcStoreConfigLock.lock();
                            cpcStoreConfigPending = false;
                        } finally {
                            cpcStoreConfigLock.unlock();
                            log.fine("UNLOCK, config sent to CPC.");
                        }
                    }
                }
            }
        }, "CPCStoreConfig");
        thread.start();
    }

    public boolean sendCPCGetConfig() {
        boolean sent = sendCPCGetConfig(null);
        return sent;
    }

    /**
     * Connects first with the 60 s default wait. Returns false when the CPC is not connected or
     * sending throws; otherwise it returns sendRequest's result.
     */
    public boolean sendCPCGetConfig(Object context) {
        // Attempt to connect to the CPC first
        connectCPC(false);

        RemotePeer cpc = getCPC();

        if (cpc != null && cpc.isConnected()) {
            try {
                if (log.isLoggable(Level.FINER)) {
                    log.finer("Sending CPCGetConfigMessage.");
                }
                boolean sent = sendRequest(cpc, new CPCGetConfigMessage(), context);
                return sent;
            } catch (Exception e) {
                DebugException de = new DebugException("Exception sending CPCGetConfigMessage.", e);
                log.log(Level.WARNING, "" + de.getMessage(), de);
                return false;
            }
        }
        return false;
    }

    public void handleEvent(ServicePeerConfig.Events.AuthorityModifiedEvent event) {
        resetAuthorityAddress();
    }

    /**
     * Records the connected CPC peer's address before the CPC computer takes the configured
     * authority address. The public address changes only when a secondary address is set;
     * otherwise the previous one stays. The peer is disconnected and reconnected only if it
     * existed and its old address differs, e.g. "a:4282" giving way to "b:4282".
     */
    public void resetAuthorityAddress() {
        RemotePeer cpcPeer = getCPC();
        String existingPeerAddress = cpcPeer != null ? cpcPeer.getLocation().getFullAddress() : null;

        Computer cpc = getApp().getCPC();
        AuthorityLocation auth = getApp().getConfig().servicePeer.authority.getValue();
        cpc.setAddress(auth.getFullAddress());

        if (LangUtils.hasValue(auth.getSecondaryAddress())) {
            cpc.setPublicAddress(auth.getSecondaryAddress());
        }

        getApp().getModel().getSocial().notifyObservers();
        log.info("Authority address reset! cpc=" + cpc);

        if (LangUtils.hasValue(existingPeerAddress)
                && !LangUtils.equals(existingPeerAddress, cpc.getFullAddress())) {
            log.info("Authority address modified, disconnecting/reconnecting! existingPeerAddress="
                    + existingPeerAddress + ", " + cpcPeer);
            cpcPeer.disconnect();
            connect(cpcPeer.getGuid());
        }
    }

    /**
     * Acts only while the CPC is connected. The peer's location is swapped for the redirect
     * address and the peer is reconnected there; the listener added below restores the original
     * location once the CPC joins, so later reconnects use the normal address again.
     */
    public void redirectCPC(String redirect) {
        RemotePeer cpcPeer = getCPC();

        if (cpcPeer != null && cpcPeer.isConnected()) {

            log.info("REDIRECT Authority to IP address, host sent us to the wrong server. location=" + redirect);

            PeerLocation oldLocation = cpcPeer.getLocation();
            // Set the new location
            PeerLocation newLocation = new PeerLocation(cpcPeer.getGuid(), new Location(redirect));
            newLocation.setHost(true);
            cpcPeer.setLocation(newLocation);

            // Add a listener to set the peer location back to the normal location once we successfully connect to the
            // redirect
            peer.addListener(new RedirectConnectListener(oldLocation), JoinEvent.class);

            // connect to the new location
            cpcPeer.disconnect();
            connect(cpcPeer.getGuid());
        }
    }

    /**
     * Restores a remote peer's saved location on its next join and then removes itself. Joins of
     * other peers are ignored and the listener stays registered.
     */
    public class RedirectConnectListener extends PeerEventAdapter {

        private final PeerLocation oldLocation;

        public RedirectConnectListener(final PeerLocation loc) {
            oldLocation = loc;
        }

        @Override
        public void handleEvent(JoinEvent event) {
            RemotePeer peer = event.getTargetPeer();
            // Matching by guid keeps joins of other peers from taking this listener.
            if (peer.getGuid() == oldLocation.getPeerId()) {
                peer.setLocation(oldLocation);
                event.getSourcePeer().removeListener(this);
            }
        }
    }

    public void handleEvent(ServicePeerConfig.Events.ListenForBackupModifiedEvent event) {
        // Only a location change, not a listen toggle, leads to reauthorizing and resetting
        // connect attempts in updateListen.
        updateListen(false);
    }

    public void handleEvent(ServiceConfig.Events.LocationModifiedEvent event) {
        updateListen(true);
    }

    public void handleEvent(ConnectAttemptCycleFailedEvent event) {
        // Called after a peer's whole connect-attempt cycle fails; this controller and that peer
        // are passed to CPCConnectInviteRules.connectInvite.
        CPCConnectInviteRules.connectInvite(this, event.getTargetPeer());
    }

    public void handleEvent(ConnectionDiscoveryStatusEvent event) {
        ConnectionDiscoveryStatus status = event.getStatus();
        // The status goes to the UI with null as the first argument; once discovery has stopped,
        // connect attempts are reset.
        getApp().getUI().sendConnectionDiscoveryStatus(null, status);
        if (!status.isRunning()) {
            resetConnectAttempts();
        }
    }

    private void resetConnectAttempts() {
        // Does nothing before a peer exists.
        Peer p = getPeer();
        if (p != null) {
            p.getPeerGroup().resetConnectAttempts();
        }
    }

    /**
     * Listening is cancelled when it is turned off or when the listen location differs from the
     * current one, and started again at the new location when enabled. A PeerException is
     * logged and not rethrown, so the steps below still run even if the new listen failed.
     */
    private void updateListen(final boolean addressChanged) {
        try {
            // This return leaves the whole method, so with no peer the reauthorize step at the end
            // is also skipped.
            if (peer == null) {
                return;
            }

            boolean listening = app.isListenForBackup();
            PeerLocation loc = app.getListenLocation();

            // check existing listen
            PeerLocation pl = peer.getLocation();
            if (!listening || !loc.equals(pl)) {
                String cancelAddress = pl.getFullAddress();

                // Discovery is stopped only if a listen was in fact cancelled.
                boolean cancel = peer.cancelListen();
                if (cancel) {
                    log.info("STOP listening on " + cancelAddress);
                    stopConnectionDiscovery();
                }
            }

            if (listening) {
                peer.listen(loc);
                log.info("Backup LISTENING on " + loc);
                startConnectionDiscovery();
            }
        } catch (PeerException e) {
            log.log(Level.WARNING, "Failed to update backup listen location. " + e, e);
        }

        // call after we have finished listening on the new address
        if (addressChanged) {
            Authorizer.reauthorize();
            resetConnectAttempts();
        }
    }

    /**
     * Uses the 60 s default wait.
     */
    public RemotePeer connectCPC(boolean evenIfDeauthorized) {
        return connectCPC(evenIfDeauthorized, WAIT_FOR_CPC_TO_CONNECT_AND_LOGIN);
    }

    /**
     * Returns null when stopped. If the group has no CPC peer and evenIfDeauthorized is set, the
     * CPC computer is added through addToPeerList, looked up again, cpcConnectCheck is told it
     * connected and the thread pauses 100 ms. A connected CPC is returned at once; otherwise
     * connect waits up to delay and the peer is returned only on success.
     */
    public RemotePeer connectCPC(boolean evenIfDeauthorized, long delay) {
        if (peer == null) {
            log.fine("Unable to connect to CPC, stopped.");
            return null;
        }
        RemotePeer cpc = getCPC();
        if (cpc == null) {
            if (evenIfDeauthorized) {
                Computer c = getApp().getCPC();
                PeerGroup list = peer.getPeerGroup();
                // addToPeerList skips a CPC computer without an address, and then the lookup again
                // finds nothing.
                addToPeerList(list, c);
                cpc = getCPC(); // try again
                cpcConnectCheck.connected();
                ThreadUtils.delay(100);
            }
        }

        if (cpc != null) {
            if (isConnected(cpc.getGuid())) {
                return cpc;
            }
            Stopwatch sw = new Stopwatch();
            log.info("Attempting to connect to CPC. delay=" + delay);
            boolean connected = connect(cpc.getGuid(), delay, false);
            if (connected) {
                log.info("  Connected to CPC after " + Formatter.getDurationString(sw.getElapsed()));
                return cpc;
            }
            log.info("  Failed to connect to CPC after " + Formatter.getDurationString(sw.getElapsed()) + " - " + cpc);
        } else {
            if (log.isLoggable(Level.FINE)) {
                log.fine("Unable to connect to CPC, no peer.");
            }
        }
        return null;
    }

    public boolean disconnectAndRemoveCPC() {
        boolean disconnected = false;
        log.info("DISCONNECT and REMOVE CPC");
        if (peer != null) {
            PeerGroup list = peer.getPeerGroup();
            // True only when the group returned a removed peer for the CPC guid; false with no
            // peer.
            disconnected = (list.removeAndDisconnectPeer(getApp().getCPC().getGuid()) != null);
        }
        return disconnected;
    }

    public void sendSecurityKeyType(SecurityKeyType type, String dataPassword, PrivateKey customPrivateKey,
            IRequestMessage uiRequest) {

        // Must connect to the CPC in order to persist the change
        RemotePeer cpc = connectCPC(false);
        if (cpc == null) {
            log.log(Level.WARNING, "Unable to set security key, CPC not connected. type=" + type);
            return;
        }

        // equals is called on type, so a null type throws NullPointerException.
        boolean privatePassword = type.equals(SecurityKeyType.PrivatePassword);

        /*
         * The CPC doesn't have our data password, so send up a public key generated from our private key and the data
         * password.
         */
        PublicKey publicKey = null;
        if (privatePassword) {
            ComputerUniqueId guid = getApp().getComputerUniqueId();
            publicKey = PublicKey.create(guid.getPrivateKey(), dataPassword);
        }

        CPCSecurityKeyTypeRequestMessage cpcMsg = new CPCSecurityKeyTypeRequestMessage(publicKey);
        // The context array keeps uiRequest, type, publicKey and customPrivateKey in this order,
        // together with the request; publicKey is null for every type except PrivatePassword.
        app.getPeer().sendRequest(cpc, cpcMsg,
                new Object[]{uiRequest, type, publicKey, customPrivateKey});
    }

    public void sendNotificationRequest(CPConstant.Notification notification,
            CPConstant.DeliveryMethod deliveryMethod, Map<CPConstant.NotificationParams, Object> params) {

        // Uses the same connection test as sendCPCAlert, but a notification that cannot be sent is
        // only logged, never stored for later.
        long cpc = getApp().getModel().getSocial().getCPC().getGuid();
        RemotePeer cpcPeer = getCPC();

        if (isConnected(cpc) && cpcPeer != null) {
            CPCSendNotificationRequestMessage request =
                    new CPCSendNotificationRequestMessage(notification, deliveryMethod, params);
            sendRequest(cpcPeer, request);
        } else {
            log.log(Level.WARNING,
                    "Unable to send notification to CPC, CPC is not connected. notification=" + notification
                            + ", deliveryMethod=" + deliveryMethod);
        }
    }

    /**
     * Only full resets are checked. A reset is valid when every computer's user id is among the
     * users and at least one computer is self and one is the CPC; the first failure is logged with
     * both lists and returns false. Example: users 1 and 2 with a computer of user 3 fail, and an
     * empty computer list fails as missing my computer.
     */
    public static boolean validateSocialNetwork(final CPCSocialNetworkChangedMessage msg) {

        if (!msg.isReset()) {
            // only full resets are validated here
            return true;
        }

        Set<Integer> userIds = new HashSet<>();
        Collection<User> users = msg.getUsers();
        Collection<Computer> computers = msg.getComputers();

        boolean cpcComputerExists = false;
        boolean myComputerExists = false;

        for (User u : users) {
            userIds.add(u.getUserId());
        }

        for (Computer c : computers) {
            if (!userIds.contains(c.getUserId())) {
                DebugException e = new DebugException("Invalid social network, missing user " + c.getUserId()
                        + " for computer " + c.getGuid(), new Object[]{c, users, computers});
                log.log(Level.WARNING, e.toString(), e);
                SocialNetworkModel.log(users, computers);
                return false;
            }
            if (c.isSelf()) {
                myComputerExists = true;
            }
            if (c.isCpc()) {
                cpcComputerExists = true;
            }
        }

        if (!myComputerExists) {
            DebugException e = new DebugException("Invalid social network, missing my computer.", new Object[]{users,
                    computers});
            log.log(Level.WARNING, e.toString(), e);
            SocialNetworkModel.log(users, computers);
            return false;
        }

        if (!cpcComputerExists) {
            DebugException e = new DebugException("Invalid social network, missing authority computer.", new Object[]{
                    users, computers});
            log.log(Level.WARNING, e.toString(), e);
            SocialNetworkModel.log(users, computers);
            return false;
        }

        return true;
    }

    @Override
    public void log() {
        // Adds the CPC login state after the base log output.
        super.log();
        log.config("PeerController.isCPCLoggedIn=" + isCPCLoggedIn());
    }

}
