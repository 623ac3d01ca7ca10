package com.ixlatra.service.peer;

import com.ixlatra.service.CPService;
import com.renrilin.watcher.ISystemCheck;

/**
 * Runs every minute while this computer is to register by itself with the authority (a channel
 * partner's install with the authority's auto register settings, never signed in): it tries again
 * until signed in; then the check is dropped.
 */
public class CPCAutoRegisterRetry implements ISystemCheck {

    private final CPService app;

    public CPCAutoRegisterRetry(CPService app) {
        this.app = app;
    }

    public long getDelay() {
        return 60000L; // 1 minute
    }

    public boolean performCheck() {
        if (app.getModel() == null || !Authorizer.isAutoRegister()) {
            return false;
        }
        Authorizer.autoRegister();
        return true;
    }
}
