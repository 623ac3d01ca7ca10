package com.renrilin.peer;

import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Session;
import com.renrilin.peer.event.DisconnectedEvent;
import com.renrilin.peer.exception.AgentExistsException;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;
import com.renrilin.peer.exception.InvalidConnectStateException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.message.MessageConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This process's node of the peer network, with its guid and listen location. Every session,
 * incoming or outgoing, gets the peer's agents (the IdentifierAgent first); once identified, it
 * belongs to a RemotePeer of the peer group. Events go to the listeners registered for their class.
 */
public class Peer implements MessageConstants {

    private static final Logger log = Logger.getLogger(Peer.class.getName());

    private final IMessageProvider provider;

    private final PeerGroup peerGroup;

    private final Connector connector;

    /**
     * By class: a peer has at most one agent of each class.
     */
    private final Map<Class<?>, IPeerAgent> agents = new LinkedHashMap<Class<?>, IPeerAgent>();

    private final List<Object[]> listeners = new CopyOnWriteArrayList<Object[]>();

    private final ISessionListener sessionListener = new ISessionListener() {
        public void sessionCreated(Session session) {
            startAgents(session);
            connector.sessionCreated(session);
        }

        public void sessionReady(Session session) {
            connector.sessionReady(session);
        }

        public void sessionEnded(Session session) {
            stopAgents(session);
            connector.sessionEnded(session);
            final RemotePeer remote = (RemotePeer) session.get(REMOTE_PEER);
            if (remote != null) {
                remoteSessionEnded(remote, session);
            }
        }
    };

    private volatile PeerLocation location;

    private boolean listening;

    Peer(IMessageProvider provider, PeerLocation location) {
        this.provider = provider;
        this.location = location;
        this.peerGroup = new PeerGroup(this);
        this.connector = new Connector(this);
        agents.put(IdentifierAgent.class, new IdentifierAgent(this));
    }

    void start() {
        provider.start();
        peerGroup.start();
    }

    void stop() {
        peerGroup.stop();
        cancelListen();
        provider.stop();
    }

    public long getGuid() {
        return location.getPeerId();
    }

    /**
     * @return the listen location, with our guid
     */
    public PeerLocation getLocation() {
        return location;
    }

    /**
     * @return who we say we are to other peers
     */
    public PeerLocation getIdentityLocation() {
        return new PeerLocation(location);
    }

    public PeerGroup getPeerGroup() {
        return peerGroup;
    }

    Connector getConnector() {
        return connector;
    }

    IMessageProvider getMessageProvider() {
        return provider;
    }

    ISessionListener getSessionListener() {
        return sessionListener;
    }

    /**
     * @return the super peer agent, if this peer is a super peer
     */
    public SuperPeer getSuperPeer() {
        return findAgent(SuperPeer.class);
    }

    /**
     * @return the reflector agent, if this peer has one
     */
    public Reflector getReflector() {
        return findAgent(Reflector.class);
    }

    private synchronized <T> T findAgent(Class<T> type) {
        for (IPeerAgent agent : agents.values()) {
            if (type.isInstance(agent)) {
                return type.cast(agent);
            }
        }
        return null;
    }

    /**
     * Listens at the listen location; nothing happens if already listening.
     */
    public synchronized void listen() throws PeerException {
        if (!listening) {
            try {
                provider.openLocalSession(sessionListener, location);
            } catch (IOException e) {
                throw new PeerException("Unable to listen on " + location.getFullAddress(), e);
            }
            listening = true;
            log.info("Peer " + getGuid() + " listening on " + location.getFullAddress());
        }
    }

    /**
     * Listens at a new location, unless already listening there.
     */
    public synchronized void listen(PeerLocation newLocation) throws PeerException {
        if (listening && !newLocation.equals(location)) {
            cancelListen();
        }
        location = newLocation;
        listen();
    }

    /**
     * @return true if we were listening
     */
    public synchronized boolean cancelListen() {
        if (!listening) {
            return false;
        }
        provider.closeLocal(location);
        listening = false;
        return true;
    }

    /**
     * @throws AgentExistsException if the peer already has an agent of that class
     */
    public synchronized void addAgent(IPeerAgent agent) throws AgentExistsException {
        if (agents.containsKey(agent.getClass())) {
            throw new AgentExistsException("Agent already exists: " + agent.getClass().getName());
        }
        agents.put(agent.getClass(), agent);
    }

    /**
     * Removes the agent of the given agent's class.
     */
    public synchronized void removeAgent(IPeerAgent agent) {
        agents.remove(agent.getClass());
    }

    private synchronized List<IPeerAgent> getAgents() {
        return new ArrayList<IPeerAgent>(agents.values());
    }

    public void addListener(IListener listener, Class<? extends IEvent> type) {
        listeners.add(new Object[] { listener, type });
    }

    /**
     * Removes the listener for every event class it was added for.
     */
    public void removeListener(IListener listener) {
        for (Object[] entry : listeners) {
            if (entry[0] == listener) {
                listeners.remove(entry);
            }
        }
    }

    /**
     * Hands the event to each listener added for its class or a superclass, in the calling
     * thread.
     */
    public void publish(IEvent event) {
        for (Object[] entry : listeners) {
            if (((Class<?>) entry[1]).isInstance(event)) {
                try {
                    ((IListener) entry[0]).handleEvent(event);
                } catch (RuntimeException e) {
                    log.log(Level.WARNING, "Peer: listener failed on " + event, e);
                }
            }
        }
    }

    private void startAgents(Session session) {
        for (IPeerAgent agent : getAgents()) {
            try {
                agent.startUp(session);
            } catch (AgentStartUpException e) {
                log.log(Level.WARNING, "Peer: agent " + agent.getClass().getName() + " failed, closing " + session, e);
                session.close();
                return;
            }
        }
    }

    private void stopAgents(Session session) {
        for (IPeerAgent agent : getAgents()) {
            try {
                agent.tearDown(session);
            } catch (AgentTearDownException e) {
                log.log(Level.WARNING, "Peer: agent " + agent.getClass().getName() + " failed to tear down " + session, e);
            }
        }
    }

    /**
     * The session of a remote peer ended: a connected peer is now disconnected; a peer still
     * connecting has failed this connect mode.
     */
    private void remoteSessionEnded(RemotePeer remote, Session session) {
        final boolean wasConnected;
        synchronized (remote) {
            if (remote.getSession() != session) {
                return;
            }
            wasConnected = remote.isConnected();
            try {
                remote.setState(RemotePeer.State.DISCONNECTED);
            } catch (InvalidConnectStateException e) {
                log.warning("Peer: " + e);
                return;
            }
            if (!wasConnected) {
                remote.connectionFailed();
            }
        }
        if (wasConnected) {
            log.info("Peer: DISCONNECTED from " + remote);
            publish(new DisconnectedEvent(this, remote));
            peerGroup.wakeup();
        }
    }

    @Override
    public String toString() {
        return "Peer[" + location + ", listening=" + listening + "]";
    }
}
