package com.renrilin.peer.message;

import com.renrilin.messaging.Location;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.PeerLocation;

/**
 * First message of a session, from the connecting peer: who it is, the reflector it came through
 * (null when direct) and the peer it means to reach.
 */
public class IdentifierMessage2 extends Message implements IIdentifierMessage, ISecureMessage {

    private static final long serialVersionUID = 1132732036563960557L;

    private PeerLocation location;

    private Location reflectorAddress;

    private PeerLocation targetLocation;

    public IdentifierMessage2() {
    }

    public IdentifierMessage2(PeerLocation location, Location reflectorAddress, PeerLocation targetLocation) {
        this.location = location;
        this.reflectorAddress = reflectorAddress;
        this.targetLocation = targetLocation;
    }

    public PeerLocation getLocation() {
        return location;
    }

    public Location getReflectorAddress() {
        return reflectorAddress;
    }

    public PeerLocation getTargetLocation() {
        return targetLocation;
    }

    @Override
    public String toString() {
        return "IdentifierMessage2[location=" + location + ", reflector=" + reflectorAddress + ", target=" + targetLocation + "]";
    }
}
