package com.renrilin.peer;

import com.renrilin.messaging.ILocation;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.message.KeepAliveMessage;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The remote peers of a peer, by guid, and the thread that looks after them: it connects the
 * active (not passive) ones when their back-off allows, sends keep alives and drops silent or
 * stalled connections. Passive peers are only accepted when they connect to us.
 */
public class PeerGroup implements Runnable {

    private static final Logger log = Logger.getLogger(PeerGroup.class.getName());

    private static final long CHECK_INTERVAL = 5000;

    /**
     * Shorter while connects are pending, so a refused connect is noticed quickly.
     */
    private static final long PENDING_CHECK_INTERVAL = 200;

    private final Peer peer;

    private final Map<Long, RemotePeer> peers = new LinkedHashMap<Long, RemotePeer>();

    /**
     * Hosts are retried after a random delay, so their clients do not all come back at once.
     */
    private final boolean randomRetryDelay = SystemProperties.getOptionalBoolean("c42.peer.randomRetryDelay", true);

    private volatile int maxAttempts;

    private Thread thread;

    private boolean woken;

    PeerGroup(Peer peer) {
        this.peer = peer;
    }

    public synchronized List<RemotePeer> getPeers() {
        return new ArrayList<RemotePeer>(peers.values());
    }

    public synchronized RemotePeer getPeer(long guid) {
        return peers.get(Long.valueOf(guid));
    }

    /**
     * Adds a passive peer: one we accept but do not connect to.
     */
    public RemotePeer addPeer(PeerLocation location) {
        return addPeer(location, true);
    }

    /**
     * @return the peer of that guid, added with the passive flag given if it was not there
     */
    public synchronized RemotePeer addPeer(PeerLocation location, boolean passive) {
        RemotePeer remote = peers.get(Long.valueOf(location.getPeerId()));
        if (remote == null) {
            remote = new RemotePeer(peer, location);
            remote.setPassive(passive);
            peers.put(Long.valueOf(location.getPeerId()), remote);
            log.fine("PeerGroup: added " + remote);
            if (!passive) {
                wakeup();
            }
        }
        return remote;
    }

    /**
     * Adds the peer, or takes its new location, and makes it one we connect to.
     */
    public synchronized RemotePeer connectPeer(PeerLocation location, ILocation publicLocation) {
        final RemotePeer remote = addPeer(location, false);
        if (remote.isAddressDifferent(location)) {
            remote.setLocation(location);
        }
        remote.setPublicLocation(publicLocation);
        remote.setPassive(false);
        remote.setReconnectable(true);
        wakeup();
        return remote;
    }

    /**
     * @return the removed peer, or null if there was none of that guid
     */
    public RemotePeer removeAndDisconnectPeer(long guid) {
        final RemotePeer remote;
        synchronized (this) {
            remote = peers.remove(Long.valueOf(guid));
        }
        if (remote != null) {
            remote.setReconnectable(false);
            remote.disconnect();
            log.fine("PeerGroup: removed " + remote);
        }
        return remote;
    }

    /**
     * @param maxAttempts failed attempts after which a non-host peer is left alone; 0 or less
     *        retries forever
     */
    public void setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    public void resetConnectAttempts() {
        for (RemotePeer remote : getPeers()) {
            remote.resetConnectAttempts();
        }
        wakeup();
    }

    public boolean isRandomRetryDelay() {
        return randomRetryDelay;
    }

    public synchronized void wakeup() {
        woken = true;
        notifyAll();
    }

    synchronized void start() {
        if (thread == null) {
            thread = new Thread(this, "PeerGroup-" + peer.getGuid());
            thread.setDaemon(true);
            thread.start();
        }
    }

    void stop() {
        final Thread t;
        synchronized (this) {
            t = thread;
            thread = null;
            notifyAll();
        }
        if (t != null) {
            try {
                t.join(10000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void run() {
        while (isRunning()) {
            for (RemotePeer remote : getPeers()) {
                try {
                    check(remote);
                } catch (RuntimeException e) {
                    log.log(Level.WARNING, "PeerGroup: check failed for " + remote, e);
                }
            }
            peer.getConnector().check();
            synchronized (this) {
                if (!woken && thread == Thread.currentThread()) {
                    try {
                        wait(peer.getConnector().hasPending() ? PENDING_CHECK_INTERVAL : CHECK_INTERVAL);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                woken = false;
            }
        }
    }

    private synchronized boolean isRunning() {
        return thread == Thread.currentThread();
    }

    private void check(RemotePeer remote) {
        if (remote.shouldDisconnectStalled() || remote.shouldDisconnectSilent()) {
            log.info("PeerGroup: stalled or silent, disconnecting " + remote);
            remote.disconnect();
        } else if (remote.shouldSendKeepAlive()) {
            remote.setKeepAliveSentTime();
            try {
                remote.sendMessage(new KeepAliveMessage());
            } catch (PeerException e) {
                log.fine("PeerGroup: keep alive not sent, " + e);
            }
        } else if (!remote.isPassive() && remote.shouldConnect(maxAttempts)) {
            peer.getConnector().connect(remote);
        }
    }
}
