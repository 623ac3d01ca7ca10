/*
 * Older form of the identify message, holding the sender's location, the reflector address and the
 * target location in legacy M12 types. It has only a no-argument constructor and getters, so no
 * code here sets its fields; until something does, each getter returns null.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.message.Message;
import com.renrilin.peer.message.legacy.LocationM12;
import com.renrilin.peer.message.legacy.PeerLocationM12;

/**
 * Legacy (M12) form of IdentifierMessage2, still accepted from older peers.
 * 
 * @deprecated use IdentifierMessage2
 */
@Deprecated
public class IdentifierMessage extends Message implements IIdentifierMessage {

    private static final long serialVersionUID = -2834405594171749142L;

    private PeerLocationM12 location;

    private LocationM12 reflectorAddress;

    private PeerLocationM12 targetLocation;

    public IdentifierMessage() {
    }

    public PeerLocationM12 getLocation() {
        return location;
    }

    public LocationM12 getReflectorAddress() {
        return reflectorAddress;
    }

    public PeerLocationM12 getTargetLocation() {
        return targetLocation;
    }
}
