/*
 * Keeps the provider's open sessions in a concurrent set that callers fill and empty through
 * addSession and removeSession. When built with watching on, it registers itself with the
 * process-wide NetworkInterfaceWatcher, and close() unregisters it. When addresses are reported
 * removed, changedAddresses closes every tracked session whose local location has one of those
 * addresses.
 */
package com.renrilin.messaging.nio;

import com.renrilin.messaging.Location;
import com.renrilin.messaging.Session;
import com.renrilin.net.NetworkInterfaceWatcher;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * The open sessions of a provider. When watching the network interfaces, a session whose local
 * address goes away is closed.
 */
final class SessionManager implements NetworkInterfaceWatcher.INetworkInterfaceHandler {

    private static final Logger log = Logger.getLogger(SessionManager.class.getName());

    private final MessageProvider provider;

    private final boolean watchNetworkInterfaces;

    /**
     * Concurrent set, so the watcher's callback can iterate while sessions are added or removed on
     * other threads.
     */
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();

    SessionManager(MessageProvider provider, boolean watchNetworkInterfaces) {
        this.provider = provider;
        this.watchNetworkInterfaces = watchNetworkInterfaces;
        if (watchNetworkInterfaces) {
            // Registration happens in the constructor, so the watcher can call changedAddresses
            // before the provider has added any session.
            NetworkInterfaceWatcher.getInstance().addHandler(this);
        }
    }

    void addSession(Session session) {
        sessions.add(session);
    }

    /**
     * @return false if the session was not (or no longer) here
     */
    boolean removeSession(Session session) {
        return sessions.remove(session);
    }

    int size() {
        return sessions.size();
    }

    /**
     * Closes every session and stops watching.
     */
    void close() {
        if (watchNetworkInterfaces) {
            NetworkInterfaceWatcher.getInstance().removeHandler(this);
        }
        // Closes a snapshot copy; close() itself never clears the set, so emptying it is left to
        // removeSession.
        for (Session session : new ArrayList<Session>(sessions)) {
            session.close();
        }
    }

    public void changedAddresses(Collection<InetAddress> added, Collection<InetAddress> removed) {
        for (InetAddress address : removed) {
            for (Session session : new ArrayList<Session>(sessions)) {
                final Location local = session.getLocalLocation();
                if (local != null && address.getHostAddress().equals(local.getAddress())) {
                    log.info("Local address gone, closing " + session + " of " + provider);
                    session.close();
                }
            }
        }
    }
}
