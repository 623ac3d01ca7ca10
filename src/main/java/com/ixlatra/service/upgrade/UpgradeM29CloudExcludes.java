package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;
import com.renrilin.backup.BackupPathsConfig;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.PatternList;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Version M29's system excludes for the folders of online storage ("cloud") clients that hold
 * only their own caches and partial downloads, which are no user files: an older installation
 * gets them added to its system excludes once (the model's upgrade flag records it).
 */
public class UpgradeM29CloudExcludes implements IUpgrade {

    private static final Logger log = Logger.getLogger(UpgradeM29CloudExcludes.class.getName());

    static final String FLAG = "M29CloudExcludes";

    static final String[] CLOUD_EXCLUDES = { ".*/\\.dropbox\\.cache/.*", ".*/\\.tmp\\.drivedownload/.*" };

    public boolean isAlreadyApplied(CPService app) {
        return app.getModel().isUpgradeFlag(FLAG);
    }

    public void run(CPService app) {
        final BackupPathsConfig paths = app.getConfig().serviceBackup.backup.backupPaths;
        final IPatternList current = paths.systemExcludes.getValue();
        final List<String> patterns = new ArrayList<String>();
        if (current instanceof PatternList) {
            patterns.addAll(((PatternList) current).getPatterns());
        }
        boolean changed = false;
        for (String exclude : CLOUD_EXCLUDES) {
            if (!patterns.contains(exclude)) {
                patterns.add(exclude);
                changed = true;
            }
        }
        if (changed) {
            paths.systemExcludes.setValue(new PatternList(patterns));
            app.getConfig().configDateMs.setValue(Long.valueOf(System.currentTimeMillis()));
            log.info("UPGRADE: cloud excludes added to the system excludes, " + patterns);
        }
        app.getModel().addUpgradeFlag(FLAG);
        app.getModel().save();
    }
}
