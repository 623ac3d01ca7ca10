package com.renrilin.backup;

import com.renrilin.config.ConfigItem;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;

/**
 * The setting holding the selected backup paths; an empty set by default.
 */
public class PathSetConfigItem extends ConfigItem<PathSet> {

    private static final long serialVersionUID = 1L;

    public PathSetConfigItem() {
        super(new PathSet());
    }

    /**
     * Adds the path to a copy of the set and stores the copy, so the listeners hear of it.
     */
    public synchronized void addPath(Path path) {
        final PathSet old = getValue();
        final PathSet set = new PathSet();
        if (old != null) {
            for (Path p : old.getAllSelectedPaths()) {
                set.addPath(p);
            }
        }
        set.addPath(path);
        setValue(set);
    }
}
