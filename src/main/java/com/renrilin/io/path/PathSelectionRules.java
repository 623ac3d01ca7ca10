package com.renrilin.io.path;

import com.renrilin.utils.IPatternList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Decides what a scan backs up: a path is selected when it is one of the selected paths or below a
 * selected folder, and no exclude pattern matches its compare path (a folder's ends with a slash).
 */
public class PathSelectionRules {

    private final PathSet pathSet;

    private final List<IPatternList> excludes = new ArrayList<IPatternList>();

    /**
     * @param excludes the exclude lists (user, system...); a null list is left out
     */
    public PathSelectionRules(PathSet pathSet, IPatternList... excludes) {
        this.pathSet = pathSet;
        for (IPatternList exclude : excludes) {
            if (exclude != null) {
                this.excludes.add(exclude);
            }
        }
    }

    public boolean isSelected(String safePath, boolean directory) {
        Path path = new Path(safePath, directory);
        return isWithinPathSet(path) && !isExcluded(path);
    }

    public boolean isWithinPathSet(Path path) {
        return pathSet.isWithinPathSet(path);
    }

    public boolean isExcluded(Path path) {
        return getAllExcludes().match(path.getComparePath());
    }

    /** @return every exclude list as one: a path matches when any list matches it */
    public IPatternList getAllExcludes() {
        return new AllExcludes();
    }

    public Collection<Path> getAllSelectedPaths() {
        return pathSet.getAllSelectedPaths();
    }

    public Collection<Path> getTopLevelPaths() {
        return pathSet.getTopLevelPaths();
    }

    /** @return true when no path is selected */
    public boolean isEmpty() {
        return pathSet.isEmpty();
    }

    @Override
    public String toString() {
        return "PathSelectionRules[" + pathSet + ", excludes=" + excludes + "]";
    }

    private class AllExcludes implements IPatternList {

        public boolean match(String path) {
            for (IPatternList exclude : excludes) {
                if (exclude.match(path)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            return excludes.toString();
        }
    }
}
