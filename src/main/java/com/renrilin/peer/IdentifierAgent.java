/*
 * Runs the identification handshake that turns a Session into a connected remote peer. An incoming
 * current-format message, or a legacy message whose M12 types are converted first, goes through
 * identify, which either closes the session and returns null or returns a response that is sent
 * back. identify rejects a null location, a connection to ourselves, and a target mismatch. It
 * settles a simultaneous connect by marking the new session duplicate, and otherwise registers the
 * peer and joins it. On the initiating side, a response either closes a duplicate session or
 * completes the join through connected().
 */
package com.renrilin.peer;

import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.peer.event.JoinEvent;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.InvalidConnectStateException;
import com.renrilin.peer.message.IIdentifierMessage;
import com.renrilin.peer.message.IdentifierMessage;
import com.renrilin.peer.message.IdentifierMessage2;
import com.renrilin.peer.message.IdentifierResponseMessage;
import com.renrilin.peer.message.IdentifierResponseMessage2;
import com.renrilin.peer.message.MessageConstants;
import com.renrilin.peer.message.legacy.LocationM12;
import com.renrilin.peer.message.legacy.PeerLocationM12;
import com.renrilin.utils.SystemProperties;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class IdentifierAgent implements IPeerAgent, MessageConstants {
    private static final Logger log = Logger.getLogger(IdentifierAgent.class.getName());
    /**
     * Targets this agent; startUp registers it with the session for IIdentifierMessage traffic.
     */
    private final MessageReceiverProxy proxy = new MessageReceiverProxy();
    private final Peer owner;

    public IdentifierAgent(Peer owner) {
        this.owner = owner;

        proxy.setTarget(this);
    }

    /**
     * Any Throwable from registration is wrapped, so a failed agent cannot start silently.
     */
    public void startUp(Session session) throws AgentStartUpException {
        try {
            session.setMessageReceiver(proxy, IIdentifierMessage.class);
        } catch (Throwable e) {
            throw new AgentStartUpException("IdentifierAgent unable receive Peer messages!", e);
        }
    }

    public void tearDown(Session session) {
        // do nothing
    }

    public void receiveMessage(IdentifierMessage2 message) {
        if (log.isLoggable(Level.FINER)) {
            log.finer("IdentifierAgent: received " + message);
        }

        Session session = message.getSession();
        PeerLocation location = message.getLocation();
        Location reflectorAddress = message.getReflectorAddress();
        PeerLocation targetLocation = message.getTargetLocation();

        IdentifierResponseMessage2 response = identify(session, location, reflectorAddress, targetLocation);

        // A null response means identify has already closed the session, so nothing is sent.
        if (response != null) {
            try {
                session.sendMessage(response);

            } catch (MessagingClosed e) {
                // not an error
                log
                    .warning("IdentifierAgent: MessagingClosed while sending IdentifierResponseMessage to " + location);

            } catch (Exception e) {
                log.log(Level.WARNING, "IdentifierAgent: unable to send IdentifierResponseMessage to " + location, e);
            }
        }
    }

    /**
     * Legacy
     * 
     * @param message
     * @deprecated
     */
    @Deprecated
    public void receiveMessage(IdentifierMessage message) {
        // Legacy path: each M12 field that is null stays null after conversion, so identify still
        // closes the session when the location is missing.
        if (log.isLoggable(Level.FINER)) {
            log.finer("IdentifierAgent: received " + message);
        }

        // convert to v2 message
        Session session = message.getSession();
        PeerLocationM12 locationM12 = message.getLocation();
        LocationM12 reflectorAddressM12 = message.getReflectorAddress();
        PeerLocationM12 targetLocationM12 = message.getTargetLocation();
        PeerLocation location = null;
        Location reflectorAddress = null;
        PeerLocation targetLocation = null;

        if (locationM12 != null) {
            location = new PeerLocation(locationM12.getPeerId(), locationM12);
        }

        if (reflectorAddressM12 != null) {
            reflectorAddress = new Location(reflectorAddressM12);
        }

        if (targetLocationM12 != null) {
            targetLocation = new PeerLocation(targetLocationM12.getPeerId(), targetLocationM12);
        }

        IdentifierResponseMessage2 response = identify(session, location, reflectorAddress, targetLocation);

        if (response != null) {
            // The current-format response is converted back to M12 types: a null reflector address
            // stays null, and the duplicate flag is copied across.
            PeerLocation owner = response.getLocation();

            locationM12 = new PeerLocationM12(owner.getPeerId(), owner);
            reflectorAddress = response.getReflectorAddress();
            reflectorAddressM12 = reflectorAddress != null ? new LocationM12(reflectorAddress) : null;

            IdentifierResponseMessage responseM12 = new IdentifierResponseMessage(locationM12, reflectorAddressM12);
            responseM12.setDuplicate(response.isDuplicate());

            try {
                session.sendMessage(responseM12);

            } catch (MessagingClosed e) {
                // not an error
                log.warning("IdentifierAgent: MessagingClosed while sending IdentifierResponseM12Message to "
                    + location);

            } catch (Exception e) {
                log.log(Level
                    .WARNING, "IdentifierAgent: unable to send IdentifierResponseM12Message to " + location, e);
            }
        }
    }

    /**
     * Returns null after closing the session when the caller is rejected. Otherwise it returns a
     * response carrying our identity and reflector location, marked duplicate when this session
     * should be dropped.
     */
    public IdentifierResponseMessage2 identify(Session session, PeerLocation location, Location reflectorAddress,
        PeerLocation targetLocation) {
        if (location == null) {
            log.warning("IdentifierAgent: NULL location, closing session" + " - location=" + location + ", session="
                + session + ", reflectorAddress=" + reflectorAddress + ", targetLocation=" + targetLocation);
            session.close();
            return null;
        }

        long peerId = location.getPeerId();
        // A peer id equal to our own guid means we reached ourselves.
        if (peerId == owner.getGuid()) {
            log.info("IdentifierAgent: Cannot connect to ourself, closing session" + " - remote location=" + location
                + ", session=" + session);
            session.close();
            return null;
        }

        // if the targeLocation is specified, its up to us to verify that we are the target
        // this may not apply in the case of an egress agent
        boolean proxied = false;
        // The target is checked only when the caller named one and it is not our own id.
        if (targetLocation != null && owner.getGuid() != targetLocation.getPeerId()) {
            SuperPeer sp = owner.getSuperPeer();

            // Without a super peer, a mismatch closes the session unless the property is set to
            // false. In that case the session is tagged ANONYMOUS_PEER and accepted.
            if (sp == null) {
                boolean verifyPeerId =
                    SystemProperties.getOptionalBoolean("c42.peer.clientMustKnowOurPeerId", true);

                if (verifyPeerId) {
                    // we are the peer, and we don't not know who is connecting
                    log.info("IdentifierAgent: TARGET MISMATCH " + owner.getGuid() + " != "
                        + targetLocation.getPeerId() + ", closing session" + " - remote location=" + location
                        + ", targetLocation=" + targetLocation);
                    session.close();
                    return null;
                }
                session.put("ANONYMOUS_PEER", Boolean.TRUE.toString());
            } else {
                // we are proxied
                if (sp.getSuperPeerId() != targetLocation.getPeerId()) {
                    proxied = true;
                }
            }
        }

        // Stays null when the owner has no reflector, and the response then carries no reflector
        // location.
        Location reflectorLocation = null;
        if (owner.getReflector() != null) {
            reflectorLocation = owner.getReflector().getExternalLocation();
        }

        IdentifierResponseMessage2 response = new IdentifierResponseMessage2(owner.getIdentityLocation(), reflectorLocation);
        RemotePeer existingPeer = owner.getPeerGroup().getPeer(peerId);
        // Simultaneous-connect tie-break. With our guid 5 and an existing connecting peer at 9, 5
        // < 9, so this session is duplicate and the other is kept. With our guid 9 and the peer at
        // 5, we proceed and setSession decides.
        if (existingPeer != null && existingPeer.isConnecting()) {
            // its likely that both sides are attempting to connect at the same time.
            // if the owner's peer id is lower than the remote, keep the existing session
            // and mark this one as duplicate
            Session existingPeerSession = existingPeer.getSession();
            if (existingPeerSession != null && !existingPeerSession.isClosed()) {
                if (owner.getGuid() < existingPeer.getGuid()) {
                    log.info("IdentifierAgent: CONNECTING existingPeer found, marking session as duplicate."
                        + " existingPeer=" + existingPeer + ", session=" + session);
                    response.setDuplicate(true);
                }
            }
        }

        if (!response.isDuplicate()) {
            // always add the peer
            RemotePeer remote = owner.getPeerGroup().addPeer(location, true);

            // only mark connected if the session was accepted
            boolean accepted = remote.setSession(session);
            if (accepted) {
                remote.setReflectorLocation(reflectorAddress);

                if (proxied) {
                    remote.setProxyLocation(targetLocation);
                }

                connected(remote);
            } else {
                log
                    .info("IdentifierAgent: CONNECTED existing peer found, marking new session as duplicate."
                        + " existingPeer=" + existingPeer + ", session=" + session);
                // A refused session is still answered, with the duplicate flag set so the other
                // side closes it.
                response.setDuplicate(true);
            }
        }

        return response;
    }

    /**
     * Initiator side: a duplicate flag closes this session; otherwise the peer gets the reflector
     * address from the response and is joined.
     */
    public void receiveMessage(IdentifierResponseMessage2 message) {
        if (log.isLoggable(Level.FINER)) {
            log.finer("IdentifierAgent: received " + message);
        }

        RemotePeer remote = message.getRemotePeer();
        Session session = message.getSession();

        if (message.isDuplicate()) {
            // we already have a connected peer, close this session
            log.warning("IdentifierAgent: response, duplicate session, closing " + remote);
            session.close();
            return;
        }

        remote.setReflectorLocation(message.getReflectorAddress());
        connected(remote);
    }

    /**
     * Order matters: the state becomes CONNECTED first, then the peer leaves the connector's
     * pending set, then the JoinEvent is published. If InvalidConnectStateException is thrown, the
     * steps after it are skipped and only a warning is logged.
     */
    private void connected(RemotePeer remote) {
        try {
            // first change the state of the remote peer to connected
            remote.setState(RemotePeer.State.CONNECTED);

            owner.getConnector().removePending(remote);

            log.info("IdentifierAgent: JOINED to " + remote);
            owner.publish(new JoinEvent(owner, remote));

        } catch (InvalidConnectStateException e) {
            log.warning("IdentifierAgent:  connected()- Invalid connect state, skipping connect " + e);
        }
    }
}
