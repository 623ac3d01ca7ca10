package com.renrilin.io.filewatcher;

import java.io.File;
import java.util.Collection;

/**
 * An OS facility that reports changed files to a FileWatcher. Implementations must be thread safe.
 */
public interface IFileWatcherDriver {

    /** How often a driver that looks for changes itself does so, in ms. */
    void setCheckInterval(long interval);

    void setFileWatcher(FileWatcher fileWatcher);

    void startWatching(Collection<File> paths, boolean watchSubDirs) throws Exception;

    void startWatching(File path, boolean watchSubDirs) throws Exception;

    void stopWatchingAll(Collection<File> paths);

    void stopWatching(File path);

    /** Stops watching everything; the driver can start again later. */
    void stop();

    /** Reports what has changed up to now without waiting for the next check. */
    void wakeup();
}
