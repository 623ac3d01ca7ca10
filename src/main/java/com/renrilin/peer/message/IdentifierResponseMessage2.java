package com.renrilin.peer.message;

import com.renrilin.messaging.Location;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.PeerLocation;

/**
 * The accepting peer's answer to IdentifierMessage2: who it is and where its reflector reaches it.
 * A duplicate answer tells the connecting peer to close this session.
 */
public class IdentifierResponseMessage2 extends PeerMessage implements IIdentifierMessage, ISecureMessage {

    private static final long serialVersionUID = 262189402674101975L;

    private PeerLocation location;

    private Location reflectorAddress;

    private boolean duplicate;

    public IdentifierResponseMessage2() {
    }

    public IdentifierResponseMessage2(PeerLocation location, Location reflectorAddress) {
        this.location = location;
        this.reflectorAddress = reflectorAddress;
    }

    public PeerLocation getLocation() {
        return location;
    }

    public Location getReflectorAddress() {
        return reflectorAddress;
    }

    public boolean isDuplicate() {
        return duplicate;
    }

    public void setDuplicate(boolean duplicate) {
        this.duplicate = duplicate;
    }

    @Override
    public String toString() {
        return "IdentifierResponseMessage2[location=" + location + ", reflector=" + reflectorAddress + ", duplicate=" + duplicate + "]";
    }
}
