package com.ixlatra.service.upgrade;

import com.ixlatra.common.CPVersion;
import com.ixlatra.service.CPService;
import com.renrilin.io.FileUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The "fake.upgrade" command: runs the upgrade path with a patch that changes nothing of the
 * program. It puts a patch for the next version into the upgrade folder, holding only
 * upgrade/fake.upgrade.txt, and hands it on as downloaded: the service applies it, restarts and,
 * since the version did not change, the next start finds the upgrade failed and removes it.
 */
public class UpgradeFaker {

    private static final Logger log = Logger.getLogger(UpgradeFaker.class.getName());

    private final CPService app;

    public UpgradeFaker(CPService app) {
        this.app = app;
    }

    public void run() {
        final File upgradeDir = new File(app.getConfig().servicePeer.upgradePath.getValue());
        final long version = CPVersion.getVersion() + 1;
        final File patch = new File(upgradeDir, version + DownloadManager.PATCH_EXTENSION);
        try {
            FileUtility.mkdirs(upgradeDir);
            try (JarOutputStream out = new JarOutputStream(new FileOutputStream(patch))) {
                out.putNextEntry(new JarEntry("upgrade/fake.upgrade.txt"));
                out.write(("Fake upgrade to " + CPVersion.asString(version) + "\n").getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        } catch (IOException e) {
            log.log(Level.WARNING, "Unable to fake an upgrade, " + e, e);
            return;
        }
        log.info("FAKE UPGRADE to " + CPVersion.asString(version) + " with " + patch);
        app.filesDownloaded();
    }
}
