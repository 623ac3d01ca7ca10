package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.List;

public class UpgradeManager {

    private static final Logger log = LoggerFactory.getLogger(UpgradeManager.class.getName());

    /**
     * Upgrades run in the order they are added.
     */
    private static List<IUpgrade> upgrades = new ArrayList<IUpgrade>();

    private static void register() {
        upgrades.add(new UpgradeM29CloudExcludes());
    }

    public static void run(final CPService app) {
        if (log.isDebugEnabled())
            log.debug("Running UpgradeManager...");

        final ServiceConfig conf = app.getConfig();
        // These values are taken before any upgrade runs, so the check below can tell whether an
        // upgrade changed the config.
        final Long origConfigDateMs = conf.configDateMs.getValue();
        final long origConfigVersion = conf.getVersion();

        // register all of the upgrades
        register();

        // run all of the upgrades
        for (final IUpgrade u : upgrades) {
            // An upgrade runs only when its own check says it is not yet applied.
            if (!isAlreadyApplied(u, app)) {
                run(u, app);
            }
        }

        // save the changes
        final Long newConfigDateMs = conf.configDateMs.getValue();
        if (!LangUtils.equals(origConfigDateMs, newConfigDateMs) || (origConfigVersion != conf.getVersion())) {
            // only save the config if the CONFIG_DATE_MS was changed or the VERSION was changed
            conf.save(true);
        }
    }

    private static boolean isAlreadyApplied(final IUpgrade u, final CPService app) {
        try {
            return u.isAlreadyApplied(app);
        } catch (final Throwable e) {
            // log and treat the upgrade as applied so it is skipped
            log.warn(e.getMessage(), e);
            return true;
        }
    }

    private static void run(final IUpgrade u, final CPService app) {
        try {
            // A failing upgrade does not stop the ones after it, and the config may still be
            // saved.
            u.run(app);
        } catch (final Throwable e) {
            // log and allow execution to continue.
            log.warn(e.getMessage(), e);
        }
    }
}
