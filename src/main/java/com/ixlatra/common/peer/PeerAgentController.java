package com.ixlatra.common.peer;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.IComputer;
import com.ixlatra.common.peer.message.VersionMessage;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.peer.IPeerAgent;
import com.renrilin.peer.Peer;
import com.renrilin.peer.PeerFactory;
import com.renrilin.peer.PeerGroup;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.event.DisconnectedEvent;
import com.renrilin.peer.event.JoinEvent;
import com.renrilin.peer.exception.AgentExistsException;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.InvalidConnectStateException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.message.KeepAliveMessage;
import com.renrilin.peer.message.MessageConstants;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The application's part of the peer layer: it makes the peer on the message provider, listens,
 * connects and disconnects remote peers, sends to them, and checks the versions two peers
 * exchange on joining. It is an agent of its own peer, so it gets every session, and it hears
 * the peer's events through its handleEvent methods (subclasses add their own).
 */
public class PeerAgentController implements IPeerAgent {

    private static final Logger log = Logger.getLogger(PeerAgentController.class.getName());

    protected final IBackupApp app;

    protected final IMessageProvider provider;

    protected Peer peer;

    private final IListener peerListener = new Listener(this);

    /**
     * Why a remote computer was let go of (a version it does not work with), by guid.
     */
    private final Map<Long, IComputer.DisconnectedCode> disconnectedCodes = new ConcurrentHashMap<Long, IComputer.DisconnectedCode>();

    public PeerAgentController(IBackupApp app, IMessageProvider provider) {
        this.app = app;
        this.provider = provider;
    }

    // ------------------------------
    // IPeerAgent
    // ------------------------------

    public void startUp(Session session) throws AgentStartUpException {
        final MessageReceiverProxy proxy = new MessageReceiverProxy(this);
        session.setMessageReceiver(proxy, KeepAliveMessage.class);
        session.setMessageReceiver(proxy, VersionMessage.class);
    }

    public void tearDown(Session session) {
    }

    // ------------------------------
    // Life cycle
    // ------------------------------

    /**
     * Makes the peer at the app's listen location, and listens when other computers may back up
     * to this one.
     */
    public void start() throws PeerException {
        if (peer == null) {
            initPeer(app.getListenLocation());
        }
        if (app.isListenForBackup()) {
            listen();
        }
    }

    /**
     * Stops listening and lets go of every remote peer; start() makes a new peer.
     */
    public void stop() {
        final Peer p = peer;
        if (p == null) {
            return;
        }
        peer = null;
        p.cancelListen();
        p.removeListener(peerListener);
        p.removeAgent(this);
        final PeerGroup group = p.getPeerGroup();
        for (RemotePeer remote : group.getPeers()) {
            group.removeAndDisconnectPeer(remote.getGuid());
        }
        log.info("Peer stopped, " + p);
    }

    protected void initPeer(PeerLocation loc) {
        peer = PeerFactory.getInstance().createPeer(provider, loc);
        try {
            peer.removeAgent(this);
            peer.addAgent(this);
        } catch (AgentExistsException e) {
            log.log(Level.WARNING, "Peer agent already exists! " + e, e);
        }
        peer.addListener(peerListener, IEvent.class);
    }

    protected void listen() throws PeerException {
        peer.listen();
        log.info("LISTENING on " + peer.getLocation());
    }

    public Peer getPeer() {
        return peer;
    }

    public IBackupApp getBackupApp() {
        return app;
    }

    // ------------------------------
    // Peer events
    // ------------------------------

    public void handleEvent(JoinEvent event) {
        final RemotePeer remotePeer = event.getTargetPeer();
        disconnectedCodes.remove(Long.valueOf(remotePeer.getGuid()));
        log.info("JOINED " + remotePeer);
        onJoined(remotePeer);
    }

    /**
     * A remote peer has joined: a session to it is identified and ready.
     */
    protected void onJoined(RemotePeer remotePeer) {
    }

    public void handleEvent(DisconnectedEvent event) {
        final RemotePeer remotePeer = event.getTargetPeer();
        log.info("DISCONNECTED " + remotePeer + ", next retry " + remotePeer.getNextRetryTime());
    }

    // ------------------------------
    // Messages
    // ------------------------------

    public void receiveMessage(KeepAliveMessage msg) {
        if (log.isLoggable(Level.FINEST)) {
            log.finest("Keep alive from " + msg.getRemotePeer());
        }
    }

    public void receiveMessage(VersionMessage msg) {
        final RemotePeer remotePeer = getRemotePeer(msg);
        if (remotePeer != null) {
            checkVersions(remotePeer.getGuid(), msg);
        }
    }

    /**
     * Two peers work together when each one's version is at least the other's minimum. Otherwise
     * the remote peer is disconnected and the reason kept for getDisconnectedCode.
     *
     * @return true if the versions work together
     */
    protected boolean checkVersions(long remoteGuid, VersionMessage msg) {
        final long myVersion = CPVersion.getVersion();
        IComputer.DisconnectedCode code = IComputer.DisconnectedCode.NONE;
        if (myVersion < msg.getMinimumVersion()) {
            code = IComputer.DisconnectedCode.NEW_VERSION; // they are newer than we work with
        } else if (msg.getVersion() < CPVersion.getMinimumVersion()) {
            code = IComputer.DisconnectedCode.OLD_VERSION; // they are older than we work with
        }
        if (code == IComputer.DisconnectedCode.NONE) {
            disconnectedCodes.remove(Long.valueOf(remoteGuid));
            return true;
        }
        log.warning("VERSION MISMATCH with " + remoteGuid + ", " + code + ": theirs " + CPVersion.asString(msg.getVersion()) + " (min "
                + CPVersion.asString(msg.getMinimumVersion()) + "), mine " + CPVersion.asString(myVersion) + " (min "
                + CPVersion.asString(CPVersion.getMinimumVersion()) + ")");
        disconnectedCodes.put(Long.valueOf(remoteGuid), code);
        final RemotePeer remotePeer = getRemotePeer(remoteGuid);
        if (remotePeer != null) {
            remotePeer.disconnect();
        }
        return false;
    }

    /**
     * @return why the computer is not connected: a version it does not work with, unreachable when
     *         known but not connected, NONE when connected
     */
    public IComputer.DisconnectedCode getDisconnectedCode(long guid) {
        final IComputer.DisconnectedCode code = disconnectedCodes.get(Long.valueOf(guid));
        if (code != null) {
            return code;
        }
        final RemotePeer remotePeer = getRemotePeer(guid);
        if (remotePeer != null && !remotePeer.isConnected()) {
            return IComputer.DisconnectedCode.UNREACHABLE;
        }
        return IComputer.DisconnectedCode.NONE;
    }

    /**
     * @return the error to show for a computer let go of for its version (the authority's version
     *         is newer or older than this program works with), null otherwise
     */
    public CPErrors.Error getDisconnectedError(long guid, String address) {
        final IComputer.DisconnectedCode code = disconnectedCodes.get(Long.valueOf(guid));
        if (code == IComputer.DisconnectedCode.NEW_VERSION) {
            return new CPErrors.Error(CPErrors.Login.CPC_VERSION_NEW, address);
        } else if (code == IComputer.DisconnectedCode.OLD_VERSION) {
            return new CPErrors.Error(CPErrors.Login.CPC_VERSION_OLD, address);
        }
        return null;
    }

    // ------------------------------
    // Remote peers
    // ------------------------------

    public RemotePeer getRemotePeer(long guid) {
        final Peer p = peer;
        return p != null ? p.getPeerGroup().getPeer(guid) : null;
    }

    /**
     * @return the remote peer whose session the message came on, or null
     */
    public RemotePeer getRemotePeer(IMessage msg) {
        final Session session = msg.getSession();
        return session != null ? (RemotePeer) session.get(MessageConstants.REMOTE_PEER) : null;
    }

    public boolean isConnected(long guid) {
        final RemotePeer remotePeer = getRemotePeer(guid);
        return remotePeer != null && remotePeer.isConnected();
    }

    /**
     * @return when the computer connected, 0 when it is not connected
     */
    public long getConnectedTimeInMillis(long guid) {
        final RemotePeer remotePeer = getRemotePeer(guid);
        return remotePeer != null && remotePeer.isConnected() ? remotePeer.getConnectedTime() : 0L;
    }

    /**
     * @return when a connect to the computer is next tried, 0 when it is not a known peer
     */
    public long getNextRetryTime(long guid) {
        final RemotePeer remotePeer = getRemotePeer(guid);
        return remotePeer != null ? remotePeer.getNextRetryTime() : 0L;
    }

    /**
     * Tries every remote peer we connect to (not the passive ones) now.
     */
    public void connect() {
        final Peer p = peer;
        if (p != null) {
            for (RemotePeer remotePeer : p.getPeerGroup().getPeers()) {
                if (!remotePeer.isPassive() && !remotePeer.isConnected()) {
                    connectNow(remotePeer);
                }
            }
        }
    }

    /**
     * Tries the remote peer now, if it is not connected.
     */
    public void connect(long guid) {
        final RemotePeer remotePeer = getRemotePeer(guid);
        if (remotePeer == null) {
            log.info("Unable to connect, unknown peer " + guid);
        } else if (!remotePeer.isConnected()) {
            connectNow(remotePeer);
        }
    }

    /**
     * Connects to the remote peer and waits for it to join.
     *
     * @param delay milliseconds to wait for the connection
     * @param force true to start a new attempt even while one is under way
     * @return true if connected within the delay
     */
    public boolean connect(long guid, long delay, boolean force) {
        final RemotePeer remotePeer = getRemotePeer(guid);
        if (remotePeer == null) {
            return false;
        }
        if (remotePeer.isConnected()) {
            return true;
        }
        if (force || remotePeer.isDisconnected()) {
            connectNow(remotePeer);
        }
        final long end = System.currentTimeMillis() + delay;
        try {
            while (!remotePeer.isConnected() && System.currentTimeMillis() < end) {
                Thread.sleep(Math.min(100L, Math.max(1L, end - System.currentTimeMillis())));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return remotePeer.isConnected();
    }

    private void connectNow(RemotePeer remotePeer) {
        try {
            remotePeer.connectForced();
        } catch (InvalidConnectStateException e) {
            log.log(Level.WARNING, "Unable to connect " + remotePeer + ", " + e, e);
        }
    }

    /**
     * Disconnects every remote peer; they are tried again later.
     */
    public void disconnect() {
        final Peer p = peer;
        if (p != null) {
            for (RemotePeer remotePeer : p.getPeerGroup().getPeers()) {
                remotePeer.disconnect();
            }
        }
    }

    public void disconnect(long guid) {
        final RemotePeer remotePeer = getRemotePeer(guid);
        if (remotePeer != null) {
            remotePeer.disconnect();
        }
    }

    /**
     * Disconnects every remote peer and tries them again at once (e.g. after a proxy change).
     */
    public void reconnectAll() {
        disconnect();
        connect();
    }

    /**
     * @return true if sent; a failure is logged
     */
    public boolean sendMessage(RemotePeer remotePeer, IMessage message) {
        if (remotePeer == null) {
            log.info("Unable to send " + message + ", no peer.");
            return false;
        }
        try {
            remotePeer.sendMessage(message);
            return true;
        } catch (PeerException e) {
            log.log(Level.INFO, "Unable to send " + message + " to " + remotePeer + ", " + e);
            return false;
        }
    }

    public boolean sendRequest(RemotePeer remotePeer, IRequestMessage message) {
        return sendRequest(remotePeer, message, null);
    }

    /**
     * @param context handed back with the answer; if it is an IMessageReceiverProxyTarget, the
     *            answer goes to it
     * @return true if sent; a failure is logged
     */
    public boolean sendRequest(RemotePeer remotePeer, IRequestMessage message, Object context) {
        if (remotePeer == null) {
            log.info("Unable to send " + message + ", no peer.");
            return false;
        }
        try {
            remotePeer.sendRequest(message, context);
            return true;
        } catch (PeerException e) {
            log.log(Level.INFO, "Unable to send " + message + " to " + remotePeer + ", " + e);
            return false;
        }
    }

    public void log() {
        final Peer p = peer;
        log.config("PeerAgentController: " + p);
        if (p != null) {
            for (RemotePeer remotePeer : p.getPeerGroup().getPeers()) {
                log.config("    " + remotePeer + ", disconnectedCode=" + disconnectedCodes.get(Long.valueOf(remotePeer.getGuid())));
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + peer + "]";
    }
}
