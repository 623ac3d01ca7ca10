package com.renrilin.peer;

import java.util.ArrayList;
import java.util.List;

/**
 * The traversal attempts (continuations) under way to one remote peer: connects through the
 * reflector that last reached it, for when the peer cannot be reached directly.
 */
final class NATConnector {

    private final RemotePeer remote;

    private final List<Connector.Attempt> continuations = new ArrayList<Connector.Attempt>();

    NATConnector(RemotePeer remote) {
        this.remote = remote;
    }

    synchronized void add(Connector.Attempt attempt) {
        continuations.add(attempt);
    }

    synchronized void remove(Connector.Attempt attempt) {
        continuations.remove(attempt);
    }

    /**
     * Abandons every traversal attempt under way.
     */
    void stopAllContinuations() {
        final List<Connector.Attempt> stopped;
        synchronized (this) {
            stopped = new ArrayList<Connector.Attempt>(continuations);
            continuations.clear();
        }
        for (Connector.Attempt attempt : stopped) {
            remote.getParent().getConnector().abort(attempt);
        }
    }

    synchronized int size() {
        return continuations.size();
    }
}
