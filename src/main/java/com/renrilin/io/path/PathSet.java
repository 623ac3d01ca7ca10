package com.renrilin.io.path;

import com.renrilin.io.FileUtility;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The selected backup paths (files and folders). Paths are kept by their compare path, without
 * case on Windows (the OS the set belongs to, setOs), so each path is in the set once.
 */
public class PathSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private final TreeMap<String, Path> paths = new TreeMap<String, Path>();

    /** True once the user has emptied the selection: no default path is put back then. */
    private boolean cleared;

    private Os os = SystemProperties.getOs();

    public synchronized void addPath(Path path) {
        paths.put(getKey(path.getComparePath()), path);
        cleared = false;
    }

    /** Adds a file or folder (a drive's root folder, say) by its absolute path. */
    public void addPath(File file) {
        addPath(new Path(FileUtility.getSafePath(file), file.isDirectory()));
    }

    /** The settings set this from their stored form: an emptied selection stays empty. */
    public synchronized void setCleared(boolean cleared) {
        this.cleared = cleared && paths.isEmpty();
    }

    public synchronized boolean isCleared() {
        return cleared;
    }

    /**
     * The OS whose paths these are, which says whether case matters when paths are compared; the
     * paths are keyed again for it.
     */
    public synchronized void setOs(Os os) {
        this.os = os;
        Collection<Path> all = new ArrayList<Path>(paths.values());
        paths.clear();
        for (Path path : all) {
            paths.put(getKey(path.getComparePath()), path);
        }
    }

    /** @return a new list of every selected path */
    public synchronized Collection<Path> getAllSelectedPaths() {
        return new ArrayList<Path>(paths.values());
    }

    /** @return a new list of the selected paths that no other selected folder holds */
    public synchronized Collection<Path> getTopLevelPaths() {
        Collection<Path> top = new ArrayList<Path>();
        String lastTop = null;
        // keys are sorted, so a folder comes right before the paths below it
        for (Map.Entry<String, Path> entry : paths.entrySet()) {
            if (lastTop == null || !entry.getKey().startsWith(lastTop)) {
                top.add(entry.getValue());
                lastTop = entry.getValue().isDirectory() ? entry.getKey() : null;
            }
        }
        return top;
    }

    /**
     * @param comparePath a folder's compare path
     * @param inclusive true to count the folder itself when it is selected
     * @return true if a selected path is below the folder
     */
    public synchronized boolean isParentOfPathSet(String comparePath, boolean inclusive) {
        String parent = getKey(Path.getComparePath(comparePath, true));
        for (String key : paths.tailMap(parent, true).keySet()) {
            if (!key.startsWith(parent)) {
                break;
            }
            if (inclusive || key.length() > parent.length()) {
                return true;
            }
        }
        return false;
    }

    /** @return true if the path is selected or below a selected folder */
    public synchronized boolean isWithinPathSet(Path path) {
        String key = getKey(Path.getComparePath(path.getSafePath(), true));
        for (Map.Entry<String, Path> entry : paths.entrySet()) {
            String selected = entry.getKey();
            if (entry.getValue().isDirectory() ? key.startsWith(selected) : key.equals(selected + "/")) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean isEmpty() {
        return paths.isEmpty();
    }

    private String getKey(String comparePath) {
        return os == Os.Windows ? comparePath.toLowerCase(Locale.ROOT) : comparePath;
    }

    @Override
    public synchronized boolean equals(Object o) {
        return o instanceof PathSet && paths.keySet().equals(((PathSet) o).paths.keySet()) && cleared == ((PathSet) o).cleared;
    }

    @Override
    public synchronized int hashCode() {
        return paths.keySet().hashCode();
    }

    @Override
    public synchronized String toString() {
        return "PathSet[" + paths.values() + (cleared ? ", cleared" : "") + ", os=" + os + "]";
    }
}
