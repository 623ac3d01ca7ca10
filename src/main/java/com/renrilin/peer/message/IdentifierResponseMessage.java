/*
 * Carries an accepting peer's id and address, its reflector address and a duplicate flag to a peer
 * on the legacy (M12) identifier protocol. It uses the M12 location classes instead of
 * PeerLocation and Location, and is filled only through its constructor and setDuplicate.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.message.Message;
import com.renrilin.peer.message.legacy.LocationM12;
import com.renrilin.peer.message.legacy.PeerLocationM12;

/**
 * Legacy (M12) form of IdentifierResponseMessage2, sent to peers that identified with
 * IdentifierMessage.
 * 
 * @deprecated use IdentifierResponseMessage2
 */
@Deprecated
public class IdentifierResponseMessage extends Message implements IIdentifierMessage {

    /**
     * Fixed, so serialized messages are matched by this value rather than by one computed from the
     * class.
     */
    private static final long serialVersionUID = -3733101141941831728L;

    private PeerLocationM12 location;

    private LocationM12 reflectorAddress;

    private boolean duplicate;

    public IdentifierResponseMessage() {
    }

    public IdentifierResponseMessage(PeerLocationM12 location, LocationM12 reflectorAddress) {
        this.location = location;
        this.reflectorAddress = reflectorAddress;
    }

    public void setDuplicate(boolean duplicate) {
        this.duplicate = duplicate;
    }

    @Override
    public String toString() {
        return "IdentifierResponseMessage[location=" + location + ", reflector=" + reflectorAddress + ", duplicate=" + duplicate + "]";
    }
}
