package com.renrilin.peer.message;

import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.Message;
import com.renrilin.peer.RemotePeer;

/**
 * A message between peers that knows the remote peer of the session it came on.
 */
public abstract class PeerMessage extends Message implements MessageConstants {

    private static final long serialVersionUID = -3949741706706366052L;

    /**
     * @return the remote peer owning this message's session, or null
     */
    public RemotePeer getRemotePeer() {
        final Session session = getSession();
        return session != null ? (RemotePeer) session.get(REMOTE_PEER) : null;
    }

    /**
     * @return the guid of the remote peer, or -1 when the session has none
     */
    public long getRemoteGuid() {
        final RemotePeer remote = getRemotePeer();
        return remote != null ? remote.getGuid() : -1;
    }
}
