package com.renrilin.io.path;

import com.renrilin.io.FileUtility;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.Serializable;

/**
 * A file or folder path as the backup selection holds it. The safe path has forward slashes and
 * no trailing slash (a root keeps its own: "/", "C:/"); the compare path is the safe path with a
 * trailing slash for a folder, so that "/a/b/" contains "/a/b/c" but not "/a/bc".
 */
public class Path implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String safePath;

    private final boolean directory;

    public Path(String path, boolean directory) {
        this.safePath = getSafePath(path);
        this.directory = directory;
    }

    /** @return the path with forward slashes and without a trailing slash, except for a root */
    public static String getSafePath(String path) {
        String safe = FileUtility.fixSeparators(path);
        while (safe.length() > 1 && safe.endsWith("/") && !safe.endsWith(":/")) {
            safe = safe.substring(0, safe.length() - 1);
        }
        return safe;
    }

    /** @return the safe path, with a trailing slash for a folder */
    public static String getComparePath(String path, boolean directory) {
        String safe = getSafePath(path);
        return directory && !safe.endsWith("/") ? safe + "/" : safe;
    }

    public String getSafePath() {
        return safePath;
    }

    public String getComparePath() {
        return getComparePath(safePath, directory);
    }

    public boolean isDirectory() {
        return directory;
    }

    /**
     * @return true for a folder: the file watchers watch folders (the files in them with them)
     */
    public boolean isWatch() {
        return directory;
    }

    /** @return the last element of the path; a root's own path ("/", "C:/") */
    public String getName() {
        int slash = safePath.lastIndexOf('/');
        if (slash < 0 || slash == safePath.length() - 1) {
            return safePath;
        }
        return safePath.substring(slash + 1);
    }

    /** @return the compare path of the parent folder, or null for a root */
    public String getParentPath() {
        int slash = safePath.lastIndexOf('/');
        if (slash < 0 || slash == safePath.length() - 1) {
            return null;
        }
        return safePath.substring(0, slash + 1);
    }

    /** @return true if the path is this one or, for a folder, below it (ignoring case on Windows) */
    public boolean contains(Path path) {
        boolean ignoreCase = SystemProperties.isOs(Os.Windows);
        String mine = getComparePath();
        if (directory) {
            // the folder itself, given as a file path, counts too
            String other = getComparePath(path.getSafePath(), true);
            return other.regionMatches(ignoreCase, 0, mine, 0, mine.length());
        }
        String other = path.getComparePath();
        return ignoreCase ? mine.equalsIgnoreCase(other) : mine.equals(other);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Path && getComparePath().equals(((Path) o).getComparePath());
    }

    @Override
    public int hashCode() {
        return getComparePath().hashCode();
    }

    @Override
    public String toString() {
        return getComparePath();
    }
}
