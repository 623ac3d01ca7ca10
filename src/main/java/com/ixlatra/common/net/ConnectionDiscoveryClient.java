package com.ixlatra.common.net;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Session;
import com.renrilin.net.ConnectivityTester;
import com.renrilin.peer.IPeerAgent;
import com.renrilin.peer.Peer;
import com.renrilin.peer.RemotePeer;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finds out how other computers reach this one, while remote peers are in use: in each round it
 * takes the address this computer reaches the discovery server (the authority) from, and tests
 * whether the peer's listen port answers at that address. Rounds run on start, on wakeup and
 * every ROUND_INTERVAL while running. Each start, stop and round is published on the peer as a
 * ConnectionDiscoveryStatusEvent.
 */
public class ConnectionDiscoveryClient implements IPeerAgent, Runnable {

    private static final Logger log = Logger.getLogger(ConnectionDiscoveryClient.class.getName());

    /**
     * Ten minutes.
     */
    static final long ROUND_INTERVAL = 10 * 60 * 1000L;

    private static final int TEST_TIMEOUT = 2000;

    private static final int TEST_RETRY = 500;

    /**
     * What the discovery needs from the application.
     */
    public interface IConnectionTestProvider {

        /**
         * @return true when the router may be asked to map the listen port
         */
        boolean isPortMappingEnabled();

        /**
         * @return the discovery server's peer, or null
         */
        RemotePeer getServerRemotePeer();
    }

    private final Peer peer;

    private final IConnectionTestProvider provider;

    private Thread thread;

    private boolean woken;

    /**
     * The result of the last round: true when the listen port answered.
     */
    private volatile Boolean reachable;

    public ConnectionDiscoveryClient(Peer peer, IConnectionTestProvider provider) {
        this.peer = peer;
        this.provider = provider;
    }

    public void startUp(Session session) {
    }

    public void tearDown(Session session) {
    }

    public synchronized boolean isRunning() {
        return thread != null;
    }

    public ConnectionDiscoveryStatus getStatus() {
        return new ConnectionDiscoveryStatus(isRunning());
    }

    /**
     * @return true when the last round found the listen port answering, null before any round
     */
    public Boolean isReachable() {
        return reachable;
    }

    /**
     * @param force true to run a round at once when already running
     */
    public void start(boolean force) {
        synchronized (this) {
            if (thread != null) {
                if (force) {
                    wakeup();
                }
                return;
            }
            thread = new Thread(this, "ConnectionDiscovery-" + peer.getGuid());
            thread.setDaemon(true);
            thread.start();
        }
        log.info("Connection discovery started");
        publish();
    }

    public void stop() {
        synchronized (this) {
            if (thread == null) {
                return;
            }
            thread.interrupt();
            thread = null;
        }
        log.info("Connection discovery stopped");
        publish();
    }

    /**
     * Runs a round now, if running.
     */
    public synchronized void wakeup() {
        woken = true;
        notifyAll();
    }

    private void publish() {
        peer.publish(new ConnectionDiscoveryStatusEvent(getStatus()));
    }

    public void run() {
        try {
            while (true) {
                synchronized (this) {
                    if (thread != Thread.currentThread()) {
                        return;
                    }
                }
                discover();
                publish();
                synchronized (this) {
                    if (!woken) {
                        wait(ROUND_INTERVAL);
                    }
                    woken = false;
                }
            }
        } catch (InterruptedException e) {
            log.fine("Connection discovery interrupted");
        }
    }

    /**
     * One round.
     */
    void discover() {
        final RemotePeer server = provider.getServerRemotePeer();
        final Session session = (server != null && server.isConnected()) ? server.getSession() : null;
        if (session == null || session.getLocalLocation() == null) {
            log.fine("Connection discovery: discovery server not connected, " + server);
            return;
        }
        final ILocation local = session.getLocalLocation();
        final int port = peer.getLocation().getPort();
        try {
            final ConnectivityTester.ConnectivityTestResult result = ConnectivityTester.isReachable(local.getAddress(), port, TEST_TIMEOUT,
                    TEST_RETRY);
            reachable = Boolean.valueOf(result.isReachable());
            log.info("Connection discovery: listen port " + local.getAddress() + ":" + port + (result.isReachable() ? " answers" : " does not answer")
                    + ", portMapping=" + provider.isPortMappingEnabled());
        } catch (RuntimeException e) {
            log.log(Level.WARNING, "Connection discovery failed, " + e, e);
        }
    }
}
