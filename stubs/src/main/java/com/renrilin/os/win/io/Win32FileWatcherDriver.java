/*
 * Plain stand-in for the Windows file watcher (ReadDirectoryChangesW), reached only on Windows,
 * which these machines lack: it keeps the watched paths and reports no change.
 */
package com.renrilin.os.win.io;

import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.io.filewatcher.IFileWatcherDriver;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class Win32FileWatcherDriver implements IFileWatcherDriver {

    private final Set<File> watchPaths = new HashSet<File>();

    private FileWatcher fileWatcher;

    public void setCheckInterval(long interval) {
    }

    public void setFileWatcher(FileWatcher fileWatcher) {
        this.fileWatcher = fileWatcher;
    }

    public synchronized void startWatching(Collection<File> paths, boolean watchSubDirs) {
        watchPaths.addAll(paths);
    }

    public synchronized void startWatching(File path, boolean watchSubDirs) {
        watchPaths.add(path);
    }

    public synchronized void stopWatchingAll(Collection<File> paths) {
        watchPaths.removeAll(paths);
    }

    public synchronized void stopWatching(File path) {
        watchPaths.remove(path);
    }

    public synchronized void stop() {
        watchPaths.clear();
        if (fileWatcher != null) {
            fileWatcher.finished();
        }
    }

    public void wakeup() {
    }
}
