/*
 * Periodic check whose delay is recomputed from the service model on each call and whose run
 * triggers reauthorization whenever a model exists. The delay starts from the app state's
 * reauthorize interval and is shortened to one minute when the node is authenticated but not
 * authorized. It is shortened to fifteen minutes when the license lacks backup permission while a
 * destination is in use. With no model at all it falls back to fifteen minutes.
 */
package com.ixlatra.service.peer;

import com.ixlatra.service.CPService;
import com.ixlatra.service.model.ServiceModel;
import com.renrilin.watcher.ISystemCheck;

import java.util.logging.Logger;

public class ReauthorizeCheck implements ISystemCheck {

    private static final Logger log = Logger.getLogger(ReauthorizeCheck.class.getName());

    private static final long NO_PERMISSION_DELAY = 900000L; // 15 minutes

    private static final long NEED_MODEL_DELAY = 60000L; // 1 minute

    private static final long REAUTHORIZE_DEFAULT_INTERVAL = 86400000L; // 1 day

    private final CPService app;

    public ReauthorizeCheck(CPService app) {
        this.app = app;
    }

    public long getDelay() {
        long reauthorizeInterval;
        final ServiceModel sm = app.getModel();
        if (sm != null) {
            reauthorizeInterval = sm.getAppState().getReauthorizeInterval();
            // A shorter interval is only logged, not changed.
            if (reauthorizeInterval < REAUTHORIZE_DEFAULT_INTERVAL) {
                log.info("REAUTH::CHECK: Non-default interval, reauthorizeInterval=" + reauthorizeInterval);
            }
            boolean reauthorize = sm.isAuthenticated() && !sm.isAuthorized();
            // For example, the default one day while authenticated but unauthorized drops to 60000
            // ms, which then skips the 15-minute test below.
            if (reauthorize && reauthorizeInterval > NEED_MODEL_DELAY) {
                reauthorizeInterval = NEED_MODEL_DELAY;
                log.info("REAUTH::CHECK: authenticated but not authorized, need model, reauthorizeInterval=" + reauthorizeInterval);
            }
            // check if there is a destination being used by this app instance.
            if (reauthorizeInterval > NO_PERMISSION_DELAY) {
                boolean noBackup = !sm.getLicense().isAuthorized("admin.backup.any");
                if (noBackup) {
                    final boolean hasDestinationsInUse = sm.getSocial().hasDestinationsInUse();
                    if (hasDestinationsInUse) {
                        reauthorizeInterval = NO_PERMISSION_DELAY;
                    }
                }
            }
        } else {
            reauthorizeInterval = NO_PERMISSION_DELAY;
            log.info("REAUTH::CHECK: No model, reauthorizeInterval=" + reauthorizeInterval);
        }
        return reauthorizeInterval;
    }

    public boolean performCheck() {
        final ServiceModel sm = app.getModel();
        // Reauthorization is skipped without a model, and the check always reports true.
        if (sm != null) {
            Authorizer.reauthorize();
        }
        return true;
    }
}
