package com.renrilin.os;

import com.renrilin.io.FileUtility;
import com.renrilin.io.path.Path;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The file system roots of this computer: File.listRoots (and on a Mac the volumes under
 * /Volumes). An instance follows the mounted volumes as the VolumeWatcher tells them.
 */
public class RootPaths implements VolumeWatcher.IVolumeHandler {

    private static final String MAC_VOLUMES = "/Volumes";

    private volatile List<Volume> volumes = getRootFiles();

    /** @return every root, mounted now */
    public static List<Volume> getRootFiles() {
        List<Volume> roots = new ArrayList<Volume>();
        File[] files = File.listRoots();
        if (files != null) {
            for (File root : files) {
                roots.add(new Volume(root, root.getPath()));
            }
        }
        if (SystemProperties.isOs(Os.Macintosh)) {
            File[] mounted = new File(MAC_VOLUMES).listFiles();
            if (mounted != null) {
                for (File volume : mounted) {
                    if (volume.isDirectory()) {
                        roots.add(new Volume(volume, volume.getName()));
                    }
                }
            }
        }
        return roots;
    }

    /** @return the roots that hold a file system now (a drive without a disk has no space) */
    public static Collection<Volume> getFixedRootFiles() {
        Collection<Volume> fixed = new ArrayList<Volume>();
        for (Volume volume : getRootFiles()) {
            if (volume.getRootDir().getTotalSpace() > 0) {
                fixed.add(volume);
            }
        }
        return fixed;
    }

    /** @return true if the path is on one of the mounted volumes */
    public boolean hasRoot(Path path) {
        for (Volume volume : volumes) {
            if (new Path(FileUtility.getSafePath(volume.getRootDir()), true).contains(path)) {
                return true;
            }
        }
        return false;
    }

    public void initialVolumes(Collection<Volume> volumes) {
        this.volumes = Collections.unmodifiableList(new ArrayList<Volume>(volumes));
    }

    public void changedVolumes(Collection<Volume> added, Collection<Volume> removed) {
        List<Volume> list = new ArrayList<Volume>(volumes);
        list.removeAll(removed);
        list.addAll(added);
        this.volumes = Collections.unmodifiableList(list);
    }

    @Override
    public String toString() {
        return "RootPaths" + volumes;
    }
}
