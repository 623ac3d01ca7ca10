/*
 * Periodic check, run every hour, that asks the peer to reset its authority address when the
 * central-authority peer has been missing or disconnected for more than twelve hours. A missing
 * peer is timed from construction or from the last reset it triggered, while a disconnected peer
 * is timed from its own disconnect time. The check returns true whether or not a reset was
 * requested.
 */
package com.ixlatra.service.peer;

import com.ixlatra.service.CPService;
import com.renrilin.peer.RemotePeer;
import com.renrilin.watcher.ISystemCheck;

import java.util.logging.Logger;

public class CPCSafetyConnectCheck implements ISystemCheck {

    private static final Logger log = Logger.getLogger(CPCSafetyConnectCheck.class.getName());

    private static final long MAX_DISCONNECTED_FAIL_SAFE = 43200000L; // 12 hours

    private final CPService app;
    /**
     * Baseline for the missing-peer case; it is only moved when that case triggers a reset, so a
     * peer that stays null causes at most one reset per twelve hours.
     */
    private long ts = System.currentTimeMillis();

    public CPCSafetyConnectCheck(CPService app) {
        this.app = app;
    }

    public long getDelay() {
        long delay = 3600000L; // 1 hour
        return delay;
    }

    public boolean performCheck() {
        boolean reset = false;
        final RemotePeer cpc = app.getPeer().getCPC();
        if (cpc == null) {
            // Check for NULL CPC.
            final long now = System.currentTimeMillis();
            boolean expired = now - ts > MAX_DISCONNECTED_FAIL_SAFE;
            if (expired) {
                ts = now; // reset for next round.
                log.warning("CPC Peer is NULL! Try resetting authority location! cpc=" + cpc);
                reset = true;
            }
        } else if (!cpc.isConnected()) {
            final long disconnectedTime = cpc.getDisconnectedTime();
            // A non-positive disconnect time is treated as unknown and never triggers a reset.
            if (disconnectedTime > 0) {
                // Check for DISCONNECTED CPC.
                final long disconnectedDuration = System.currentTimeMillis() - disconnectedTime;
                // Unlike the null branch, no timestamp is moved here, so while the peer stays
                // disconnected past twelve hours every hourly run requests another reset.
                boolean expired = disconnectedDuration > MAX_DISCONNECTED_FAIL_SAFE;
                if (expired) {
                    log.warning("Connection to CPC has expired! Try resetting authority location! cpc=" + cpc);
                    reset = true;
                }
            }
        }

        if (reset) {
            app.getPeer().resetAuthorityAddress();
        }
        return true;
    }
}
