package com.ixlatra.service.upgrade;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.alert.ApplyingPatchAlert;
import com.ixlatra.common.alert.PatchFailedAlert;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.io.FileUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Applies the downloaded patches: the patch jars in the upgrade folder whose version is newer
 * than the one running. Each patch holds files of the installation (lib/..., conf/..., ...) under
 * their paths relative to the working folder; they are written over the installed ones, oldest
 * patch first. The version applied is kept in servicePeer.upgradeVersion (the next start checks
 * it took), the UI is told, and the service is restarted (bin's restart script) to run it.
 */
public final class PatchManager {

    private static final Logger log = Logger.getLogger(PatchManager.class.getName());

    private PatchManager() {
    }

    /**
     * @param startup true when called while the service starts
     * @return true when a patch was applied and the service restarts to run it, so the caller
     *         goes no further
     */
    public static synchronized boolean run(CPService app, boolean startup) {
        final ServiceConfig config = app.getConfig();
        final File upgradeDir = new File(config.servicePeer.upgradePath.getValue());
        UpgradeSupport.setUpgradeDir(upgradeDir);
        final long current = CPVersion.getVersion();
        final List<Long> pending = new ArrayList<Long>();
        for (Long v : DownloadManager.getPatchVersions(upgradeDir)) {
            if (v.longValue() > current) {
                pending.add(v);
            }
        }
        if (pending.isEmpty()) {
            log.fine("No patches to apply in " + upgradeDir.getAbsolutePath());
            return false;
        }
        final Long latest = pending.get(pending.size() - 1);
        log.info("APPLYING patches " + pending + " over version " + CPVersion.asString(current) + ", startup=" + startup);

        app.getModel().getAlerts().addReplace(new ApplyingPatchAlert());
        app.getModel().save();
        app.getModel().getAlerts().notifyObservers();
        if (app.getUI() != null) {
            app.getUI().sendUpgradingMessage(latest);
        }

        config.servicePeer.upgradeVersion.setValue(latest);
        config.save();
        final File installDir = new File(".").getAbsoluteFile();
        try {
            for (Long v : pending) {
                apply(new File(upgradeDir, v + DownloadManager.PATCH_EXTENSION), installDir);
            }
        } catch (IOException e) {
            log.log(Level.SEVERE, "Unable to apply patches " + pending + ", " + e, e);
            config.servicePeer.upgradeVersion.setValue(null);
            config.save();
            for (Long v : pending) {
                FileUtility.deleteAll(new File(upgradeDir, v + DownloadManager.PATCH_EXTENSION));
            }
            app.getModel().getAlerts().remove(ApplyingPatchAlert.GUID);
            app.getModel().getAlerts().addReplace(new PatchFailedAlert());
            app.getModel().save();
            app.getModel().getAlerts().notifyObservers();
            return false;
        }
        log.info("Patches applied, restarting to run version " + CPVersion.asString(latest.longValue()));
        app.restart();
        return true;
    }

    /**
     * Writes the files of the patch jar (not its META-INF) under the installation folder.
     */
    static void apply(File patch, File installDir) throws IOException {
        log.info("Applying patch " + patch);
        final String base = installDir.getCanonicalPath() + File.separator;
        try (JarFile jar = new JarFile(patch)) {
            final Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                final JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                final File to = new File(installDir, entry.getName());
                if (!to.getCanonicalPath().startsWith(base)) {
                    throw new IOException("Patch entry outside the installation: " + entry.getName());
                }
                FileUtility.mkdirs(to.getParentFile());
                try (InputStream in = jar.getInputStream(entry); OutputStream out = new FileOutputStream(to)) {
                    in.transferTo(out);
                }
                log.fine("  patched " + to);
            }
        }
    }
}
