/*
 * Keeps one shared set of the addresses on interfaces that are up and, every ten seconds on a
 * timer thread, compares a fresh snapshot against it, passing the added and removed addresses to
 * each registered handler. Adding the first handler takes the baseline snapshot and starts the
 * timer; removing the last one cancels it, so a later addHandler takes a new baseline. The
 * addresses field is shared between addHandler callers and the timer thread and is only replaced
 * under the instance lock.
 */
package com.renrilin.net;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Polls the addresses of the interfaces that are up and tells the handlers what was added and
 * removed. Polling runs while there is a handler.
 */
public final class NetworkInterfaceWatcher {

    public interface INetworkInterfaceHandler {
        void changedAddresses(Collection<InetAddress> added, Collection<InetAddress> removed);
    }

    private static final Logger log = Logger.getLogger(NetworkInterfaceWatcher.class.getName());

    /**
     * Milliseconds between polls, also used as the delay before the first poll.
     */
    private static final long PERIOD = 10000;

    private static final NetworkInterfaceWatcher instance = new NetworkInterfaceWatcher();

    /**
     * Copy-on-write so check can iterate on the timer thread without the lock while handlers are
     * added or removed.
     */
    private final List<INetworkInterfaceHandler> handlers = new CopyOnWriteArrayList<INetworkInterfaceHandler>();

    private Set<InetAddress> addresses = Collections.emptySet();

    private Timer timer;

    private NetworkInterfaceWatcher() {
    }

    public static NetworkInterfaceWatcher getInstance() {
        return instance;
    }

    public synchronized void addHandler(INetworkInterfaceHandler handler) {
        handlers.add(handler);
        // Only the first handler, or the first after the timer was cancelled, takes the baseline,
        // so changes before that are never reported; the list allows duplicates, and a handler
        // added twice is called twice per change.
        if (timer == null) {
            addresses = currentAddresses();
            // A daemon timer, so polling does not keep the JVM running.
            timer = new Timer("NetworkInterfaceWatcher", true);
            timer.schedule(new TimerTask() {
                public void run() {
                    check();
                }
            }, PERIOD, PERIOD);
        }
    }

    public synchronized void removeHandler(INetworkInterfaceHandler handler) {
        handlers.remove(handler);
        if (handlers.isEmpty() && timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void check() {
        // The snapshot is taken outside the lock since listing interfaces may be slow; only the
        // diff and the swap are locked. Example: baseline {a, b} and now {b, c} give added {c} and
        // removed {a}.
        final Set<InetAddress> now = currentAddresses();
        final Set<InetAddress> added = new HashSet<InetAddress>(now);
        final Set<InetAddress> removed;
        synchronized (this) {
            added.removeAll(addresses);
            removed = new HashSet<InetAddress>(addresses);
            removed.removeAll(now);
            addresses = now;
        }
        // Handlers run outside the lock, so one may add or remove handlers; a RuntimeException
        // from one is logged and the rest are still called.
        if (!added.isEmpty() || !removed.isEmpty()) {
            log.info("Network addresses changed: added=" + added + ", removed=" + removed);
            for (INetworkInterfaceHandler handler : handlers) {
                try {
                    handler.changedAddresses(added, removed);
                } catch (RuntimeException e) {
                    log.log(Level.WARNING, "Handler failed: " + handler, e);
                }
            }
        }
    }

    private static Set<InetAddress> currentAddresses() {
        final Set<InetAddress> set = new HashSet<InetAddress>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp()) {
                    set.addAll(Collections.list(ni.getInetAddresses()));
                }
            }
        } catch (SocketException e) {
            // Whatever was gathered before the failure is returned, possibly empty, and the next
            // check diffs against that.
            log.log(Level.WARNING, "Unable to list network interfaces", e);
        }
        return set;
    }
}
