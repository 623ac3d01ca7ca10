package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;

/**
 * A change an older installation's settings or model need once, run by the UpgradeManager when
 * a newer version starts.
 */
public interface IUpgrade {

    /**
     * @return true when this installation already has the change
     */
    boolean isAlreadyApplied(CPService app);

    void run(CPService app);
}
