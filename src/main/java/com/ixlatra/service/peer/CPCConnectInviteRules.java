package com.ixlatra.service.peer;

import com.ixlatra.common.Computer;
import com.ixlatra.common.cpc.message.CPCEstablishNetworkRequestMessage;
import com.ixlatra.common.IBackupApp;
import com.renrilin.peer.RemotePeer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * When a whole cycle of connect attempts to a backup peer has failed, the other computer may
 * still reach this one: the authority is asked to have the two set up their network (it tells the
 * other computer to connect), at most once an hour for each peer. Only peers we back up with (a
 * source of ours or a destination we use) are asked for, and only while signed in to the
 * authority; the authority itself is never.
 */
public final class CPCConnectInviteRules {

    private static final Logger log = Logger.getLogger(CPCConnectInviteRules.class.getName());

    static final long INVITE_INTERVAL = 3600000L; // 1 hour

    private static final Map<Long, Long> lastInvite = new ConcurrentHashMap<Long, Long>();

    private CPCConnectInviteRules() {
    }

    /**
     * @return true if the authority was asked
     */
    public static boolean connectInvite(PeerController pc, RemotePeer remotePeer) {
        final IBackupApp app = pc.getBackupApp();
        final Computer c = app.getComputer(remotePeer.getGuid());
        if (c == null || c.isCpc() || !(c.isSource() || c.isTarget()) || !pc.isCPCLoggedIn()) {
            return false;
        }
        final Long guid = Long.valueOf(c.getGuid());
        final long now = System.currentTimeMillis();
        final Long last = lastInvite.get(guid);
        if (last != null && now - last.longValue() < INVITE_INTERVAL) {
            return false;
        }
        lastInvite.put(guid, Long.valueOf(now));
        // a source backs up to us; otherwise we back up to it
        final long sourceGuid = c.isSource() ? c.getGuid() : app.getGuid();
        final long targetGuid = c.isSource() ? app.getGuid() : c.getGuid();
        log.info("Connect cycle to " + c.getGuid() + " failed, asking the authority to invite it. source=" + sourceGuid + ", target=" + targetGuid);
        return pc.sendCPCRequest(new CPCEstablishNetworkRequestMessage(sourceGuid, targetGuid, false));
    }
}
