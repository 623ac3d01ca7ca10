package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupSource;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.os.Volume;
import com.renrilin.os.VolumeWatcher;

import java.io.File;
import java.util.Collection;
import java.util.logging.Logger;

/**
 * Follows the volumes the manifests lie on: when a volume goes, the manifests on it are closed and the archives
 * there are not ready; when it comes back, those archives check whether they are ready again.
 */
public class ManifestVolumeHandler implements VolumeWatcher.IVolumeHandler {

    private static final Logger log = Logger.getLogger(ManifestVolumeHandler.class.getName());

    private final TargetBackupManager backupManager;

    public ManifestVolumeHandler(TargetBackupManager backupManager) {
        this.backupManager = backupManager;
    }

    @Override
    public void initialVolumes(Collection<Volume> volumes) {
        for (BackupEntity entity : backupManager.getBackupEntities()) {
            Volume volume = findVolume(entity, volumes);
            log.config("Manifest of " + entity.getIdPair() + " is on volume " + volume);
        }
    }

    @Override
    public void changedVolumes(Collection<Volume> added, Collection<Volume> removed) {
        for (BackupEntity entity : backupManager.getBackupEntities()) {
            Volume gone = findVolume(entity, removed);
            if (gone != null) {
                log.info("Volume removed, closing manifest of " + entity.getIdPair() + ", volume=" + gone);
                entity.getManifestMgr().closeFiles();
                if (entity instanceof BackupSource) {
                    entity.backupNotReady(BackupNotReadyCode.NOT_AVAILABLE);
                }
            }
            Volume back = findVolume(entity, added);
            if (back != null && entity instanceof BackupSource) {
                log.info("Volume added, checking archive of " + entity.getIdPair() + ", volume=" + back);
                ((BackupSource) entity).checkBackupReady();
            }
        }
    }

    /**
     * @return the volume among these that holds the entity's manifest (the one with the longest root), or null
     */
    private static Volume findVolume(BackupEntity entity, Collection<Volume> volumes) {
        String manifestPath = new File(entity.getManifestMgr().getManifestPath()).getAbsolutePath();
        Volume found = null;
        int foundLength = -1;
        for (Volume volume : volumes) {
            String root = volume.getRootDir().getAbsolutePath();
            boolean under = manifestPath.equals(root)
                || manifestPath.startsWith(root.endsWith(File.separator) ? root : root + File.separator);
            if (under && root.length() > foundLength) {
                found = volume;
                foundLength = root.length();
            }
        }
        return found;
    }
}
