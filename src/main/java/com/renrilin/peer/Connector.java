package com.renrilin.peer;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.Session;
import com.renrilin.nio.net.IConnection;
import com.renrilin.nio.net.Connection;
import com.renrilin.peer.exception.InvalidConnectStateException;
import com.renrilin.peer.message.IdentifierMessage2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opens the sessions to remote peers. An attempt is pending from the connect until the remote peer
 * joins (IdentifierAgent removes it); it fails when the connection closes first or the peer's
 * connect timeout passes, and the remote peer then moves on to its next connect mode.
 */
final class Connector {

    private static final Logger log = Logger.getLogger(Connector.class.getName());

    private static final String ATTEMPT = "CONNECT_ATTEMPT";

    /**
     * One connect to one remote peer.
     */
    static final class Attempt {
        final RemotePeer remote;
        final ILocation target;
        final boolean traversal;
        final long started = System.currentTimeMillis();
        Object connection;
        Session session;

        Attempt(RemotePeer remote, ILocation target, boolean traversal) {
            this.remote = remote;
            this.target = target;
            this.traversal = traversal;
        }
    }

    private final Peer peer;

    private final Map<RemotePeer, Attempt> pending = new HashMap<RemotePeer, Attempt>();

    Connector(Peer peer) {
        this.peer = peer;
    }

    /**
     * Starts a connect in the remote peer's current mode: to its location (HOST), its public
     * location (PUBLIC) or through its reflector (TRAVERSE).
     */
    void connect(RemotePeer remote) {
        final Attempt attempt;
        try {
            synchronized (remote) {
                final RemotePeer.Mode mode = remote.getMode();
                final boolean traversal = mode == RemotePeer.Mode.TRAVERSE;
                final ILocation target = traversal ? remote.getReflectorLocation()
                    : mode == RemotePeer.Mode.PUBLIC ? remote.getPublicLocation() : remote.getLocation();
                remote.setState(traversal ? RemotePeer.State.TRAVERSING : RemotePeer.State.CONNECTING);
                attempt = new Attempt(remote, target, traversal);
            }
        } catch (InvalidConnectStateException e) {
            log.warning("Connector: not connecting, " + e);
            return;
        }
        if (attempt.target == null) {
            log.fine("Connector: no location to connect to in mode " + remote.getMode() + ", " + remote);
            failed(attempt);
            return;
        }
        synchronized (this) {
            pending.put(remote, attempt);
        }
        if (attempt.traversal) {
            remote.getNATConnector().add(attempt);
        }
        log.fine("Connector: connecting to " + attempt.target.getFullAddress() + ", " + remote);
        final Map<Object, Object> data = new HashMap<Object, Object>();
        data.put(ATTEMPT, attempt);
        try {
            final Object connection = peer.getMessageProvider().openRemoteSession(peer.getSessionListener(), attempt.target, data);
            synchronized (this) {
                attempt.connection = connection;
            }
        } catch (IOException | RuntimeException e) {
            log.info("Connector: unable to connect to " + attempt.target.getFullAddress() + ", " + e);
            if (remove(attempt)) {
                remote.getNATConnector().remove(attempt);
                failed(attempt);
            }
        }
    }

    synchronized boolean hasPending() {
        return !pending.isEmpty();
    }

    /**
     * Fails the attempts whose connection closed before a session came up, and those past their
     * remote peer's connect timeout.
     */
    void check() {
        final long now = System.currentTimeMillis();
        final List<Attempt> ended = new ArrayList<Attempt>();
        synchronized (this) {
            for (Attempt a : pending.values()) {
                final boolean closed = a.session == null && a.connection instanceof Connection
                    && ((Connection) a.connection).getContext().getChannel() == null;
                if (closed || now - a.started > a.remote.getConnectTimeout()) {
                    ended.add(a);
                }
            }
        }
        for (Attempt a : ended) {
            log.info("Connector: connect failed or timed out, " + a.remote);
            remove(a);
            a.remote.getNATConnector().remove(a);
            close(a, true);
            failed(a);
        }
    }

    /**
     * The connect is no longer pending: the remote peer has joined.
     */
    void removePending(RemotePeer remote) {
        final Attempt attempt;
        synchronized (this) {
            attempt = pending.remove(remote);
        }
        if (attempt != null) {
            remote.getNATConnector().remove(attempt);
        }
    }

    /**
     * Abandons the connect under way to the remote peer, closing its connection unless the remote
     * peer has already taken the session.
     */
    void cancelConnect(RemotePeer remote) {
        final Attempt attempt;
        synchronized (this) {
            attempt = pending.get(remote);
        }
        if (attempt != null) {
            abort(attempt);
        }
    }

    void abort(Attempt attempt) {
        remove(attempt);
        attempt.remote.getNATConnector().remove(attempt);
        close(attempt, false);
    }

    private void close(Attempt attempt, boolean evenIfTaken) {
        final Session session;
        final Object connection;
        synchronized (this) {
            session = attempt.session;
            connection = attempt.connection;
        }
        if (session != null) {
            if (evenIfTaken || session != attempt.remote.getSession()) {
                session.close();
            }
        } else if (connection instanceof IConnection) {
            ((IConnection) connection).close();
        }
    }

    void sessionCreated(Session session) {
        final Attempt attempt = (Attempt) session.get(ATTEMPT);
        if (attempt != null) {
            synchronized (this) {
                attempt.session = session;
            }
        }
    }

    /**
     * An outgoing session is ready: the remote peer takes it and the identify handshake starts.
     */
    void sessionReady(Session session) {
        final Attempt attempt = (Attempt) session.get(ATTEMPT);
        if (attempt == null) {
            return; // incoming, the other side identifies
        }
        final RemotePeer remote = attempt.remote;
        synchronized (this) {
            if (pending.get(remote) != attempt) {
                log.fine("Connector: attempt abandoned, closing " + session);
                session.close();
                return;
            }
        }
        final boolean taken;
        synchronized (remote) {
            taken = remote.setSession(session);
        }
        if (!taken) {
            remove(attempt);
            session.close();
            return;
        }
        final Location reflector = attempt.traversal ? new Location(attempt.target) : null;
        try {
            session.sendMessage(new IdentifierMessage2(peer.getIdentityLocation(), reflector, remote.getLocation()));
        } catch (MessageException e) {
            log.log(Level.INFO, "Connector: unable to identify to " + remote, e);
            session.close();
        }
    }

    /**
     * A session ended; if it was still a pending attempt that the remote peer did not take, the
     * attempt has failed.
     */
    void sessionEnded(Session session) {
        final Attempt attempt = (Attempt) session.get(ATTEMPT);
        if (attempt != null && remove(attempt)) {
            attempt.remote.getNATConnector().remove(attempt);
            failed(attempt);
        }
    }

    private synchronized boolean remove(Attempt attempt) {
        return pending.remove(attempt.remote, attempt);
    }

    /**
     * Marks the remote peer disconnected and lets it choose its next connect mode, unless a live
     * session of its own reports its end itself.
     */
    private void failed(Attempt attempt) {
        final RemotePeer remote = attempt.remote;
        synchronized (remote) {
            if (!remote.isConnecting() && !remote.isTraversing()) {
                return;
            }
            final Session session = remote.getSession();
            if (session != null && !session.isClosed()) {
                return;
            }
            try {
                remote.setState(RemotePeer.State.DISCONNECTED);
            } catch (InvalidConnectStateException e) {
                log.warning("Connector: " + e);
                return;
            }
            remote.connectionFailed();
        }
    }
}
