package com.renrilin.io.filewatcher;

import com.renrilin.io.FileUtility;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.utils.IPatternList;

import java.io.File;

/**
 * What a driver reports to: it says which files to leave alone (outside the selected paths, or
 * matching the ignore list) and hands the changed ones to the ScheduledFileQueue.
 */
public class FileWatcher {

    private final ScheduledFileQueue queue;

    private volatile IPatternList ignoreList;

    private volatile PathSelectionRules rules;

    FileWatcher(ScheduledFileQueue queue) {
        this.queue = queue;
    }

    void setIgnoreList(IPatternList ignoreList) {
        this.ignoreList = ignoreList;
    }

    void setPathSelectionRules(PathSelectionRules rules) {
        this.rules = rules;
    }

    /** @return true if changes to the file are of no interest */
    public boolean ignore(File file) {
        Path path = new Path(FileUtility.getSafePath(file), file.isDirectory());
        PathSelectionRules rules = this.rules;
        if (rules != null && !rules.isWithinPathSet(path)) {
            return true;
        }
        IPatternList ignoreList = this.ignoreList;
        return ignoreList != null && ignoreList.match(path.getComparePath());
    }

    /** The file was created, changed or deleted. */
    public void fileModified(File file) {
        queue.schedule(file);
    }

    /** The driver has reported everything it knows of up to now. */
    public void finished() {
        queue.wakeup();
    }
}
