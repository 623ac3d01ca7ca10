/*
 * Plain stand-in for the OpenSolaris file watcher (File Event Notification ports, through JNA),
 * reached only on OpenSolaris, which these machines are not: it keeps the watched paths and the
 * folders the scan hands over, and reports no change.
 */
package com.ixlatra.jna.fen;

import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.io.filewatcher.IBackupPathsListener;
import com.renrilin.io.filewatcher.IFileWatcherDriver;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class OpenSolarisFileWatcherDriver implements IFileWatcherDriver, IBackupPathsListener {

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

    public synchronized void addBackupDirectory(File dir) {
        watchPaths.add(dir);
    }

    public synchronized void addBackupFile(File file) {
        watchPaths.add(file);
    }

    public synchronized boolean hasBackupPaths() {
        return !watchPaths.isEmpty();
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
