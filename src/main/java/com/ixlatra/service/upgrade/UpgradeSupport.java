package com.ixlatra.service.upgrade;

import com.renrilin.io.FileUtility;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What the upgrade needs besides the patches: the jars the program runs from, copied into the
 * upgrade folder's lib/ before the patches replace the installed ones, so a program started
 * during the upgrade (the desktop client told of it) still finds them.
 */
public final class UpgradeSupport {

    private static final Logger log = Logger.getLogger(UpgradeSupport.class.getName());

    /**
     * The upgrade folder (the servicePeer.upgradePath setting), "upgrade" until the service sets
     * it.
     */
    private static volatile File upgradeDir = new File("upgrade");

    private UpgradeSupport() {
    }

    static void setUpgradeDir(File dir) {
        upgradeDir = dir;
    }

    /**
     * Copies every jar of the class path into &lt;upgrade folder&gt;/lib (a jar already there with
     * the same length is kept).
     *
     * @return true when all are there
     */
    public static boolean copyDependencies() {
        final File lib = new File(upgradeDir, "lib");
        final String classPath = System.getProperty("java.class.path", "");
        boolean ok = true;
        for (String entry : classPath.split(File.pathSeparator)) {
            final File jar = new File(entry);
            if (!jar.isFile() || !jar.getName().endsWith(".jar")) {
                continue;
            }
            final File copy = new File(lib, jar.getName());
            if (copy.isFile() && copy.length() == jar.length()) {
                continue;
            }
            try {
                FileUtility.mkdirs(lib);
                FileUtility.copyFile(jar, copy);
            } catch (IOException e) {
                log.log(Level.WARNING, "Unable to copy upgrade dependency " + jar + " to " + copy + ", " + e);
                ok = false;
            }
        }
        log.info("Upgrade dependencies in " + lib + (ok ? "" : " (incomplete)"));
        return ok;
    }
}
