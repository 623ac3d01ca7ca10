package com.ixlatra.service.peer;

import com.ixlatra.service.CPService;
import com.renrilin.peer.RemotePeer;
import com.renrilin.watcher.ISystemCheck;

import java.util.logging.Logger;

/**
 * Runs every 5 minutes. Keeps this computer connected to the authority while authorized: when the
 * authority peer is neither connected nor being connected, it is tried now, unless a connect was
 * started within the last 5 minutes (connected()).
 */
public class CPCConnectCheck implements ISystemCheck {

    private static final Logger log = Logger.getLogger(CPCConnectCheck.class.getName());

    private static final long DELAY = 300000L; // 5 minutes

    private final CPService app;

    private volatile long lastConnect;

    public CPCConnectCheck(CPService app) {
        this.app = app;
    }

    /**
     * A connect to the authority has just been started.
     */
    public void connected() {
        lastConnect = System.currentTimeMillis();
    }

    public long getDelay() {
        return DELAY;
    }

    public boolean performCheck() {
        final PeerController pc = app.getPeer();
        if (pc == null || app.getModel() == null || !app.getModel().isAuthorized()) {
            return true;
        }
        final RemotePeer cpc = pc.getCPC();
        if (cpc == null || cpc.isConnected() || !cpc.isDisconnected()) {
            return true;
        }
        if (System.currentTimeMillis() - lastConnect < DELAY) {
            return true;
        }
        log.info("CPC not connected, connecting. " + cpc);
        connected();
        pc.connect(cpc.getGuid());
        return true;
    }
}
