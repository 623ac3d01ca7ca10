package com.renrilin.backup.manifest;

import com.renrilin.io.FileUtility;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * Removes an archive folder.
 */
public class ManifestRemoval {

    private static final Logger log = Logger.getLogger(ManifestRemoval.class.getName());

    /**
     * A soft delete moves the archive aside to &lt;path&gt;.&lt;code&gt;.&lt;time&gt;, so its files can
     * still be recovered; otherwise its files are deleted, and with removeFolder the folder too.
     *
     * @param softDeleteCode null for a real delete
     */
    public static void removeManifest(String path, SoftDeleteCode softDeleteCode, boolean removeFolder)
            throws IOException {
        File dir = new File(path);
        if (!dir.exists()) {
            return;
        }
        if (softDeleteCode != null) {
            File aside = new File(path + "." + softDeleteCode.name().toLowerCase() + "." + System.currentTimeMillis());
            if (!dir.renameTo(aside)) {
                throw new IOException("Unable to soft delete archive " + dir + " to " + aside);
            }
            log.info("Archive soft deleted to " + aside);
            return;
        }
        boolean removed = true;
        if (removeFolder) {
            removed = FileUtility.deleteAll(dir);
        } else if (dir.listFiles() != null) {
            for (File child : dir.listFiles()) {
                removed &= FileUtility.deleteAll(child);
            }
        }
        if (!removed) {
            throw new IOException("Unable to delete all of archive " + dir);
        }
        log.info("Archive deleted " + dir);
    }
}
