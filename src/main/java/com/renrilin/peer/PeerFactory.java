package com.renrilin.peer;

import com.renrilin.messaging.IMessageProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the peers of this process and stops them all at shutdown.
 */
public final class PeerFactory {

    private static final PeerFactory INSTANCE = new PeerFactory();

    private final List<Peer> peers = new ArrayList<Peer>();

    private PeerFactory() {
    }

    public static PeerFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the provider and a peer on it, with the guid and listen location given; the peer
     * listens only once asked to.
     */
    public synchronized Peer createPeer(IMessageProvider provider, PeerLocation location) {
        final Peer peer = new Peer(provider, location);
        peer.start();
        peers.add(peer);
        return peer;
    }

    /**
     * Stops every peer made here, closing their sessions and providers.
     */
    public void stop() {
        final List<Peer> stopping;
        synchronized (this) {
            stopping = new ArrayList<Peer>(peers);
            peers.clear();
        }
        for (Peer peer : stopping) {
            peer.stop();
        }
    }
}
