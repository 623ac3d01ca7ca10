/*
 * Watches folders on Linux through inotify and reports each changed path to a FileWatcher. The
 * first addWatch opens a nonblocking inotify descriptor and starts a daemon reader thread
 * (ensureStarted), and each watch descriptor is kept in two inverse maps. The reader polls with
 * pollTimeout, then readEvents drains the descriptor under readLock, parses the packed
 * inotify_event records and hands each to handleEvent. handleEvent watches new folders, drops
 * folders moved away, and reports the file, or every root after an overflow. The instance monitor
 * guards fd, both maps and roots, and stop closes the descriptor and clears all of them.
 */
package com.ixlatra.jna.inotify;

import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.io.filewatcher.IBackupPathsListener;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Linux file watching with inotify(7) through JNA. inotify watches one folder at a time (the files
 * in it with it), so the scan hands over each selected folder (IBackupPathsListener); folders
 * created later are watched as they appear. A thread reads the events and reports each changed,
 * created, moved or deleted file to the FileWatcher.
 */
public class JNAInotifyFileWatcherDriver implements IFileWatcherDriver, IBackupPathsListener {

    private static final Logger log = Logger.getLogger(JNAInotifyFileWatcherDriver.class.getName());

    // from <sys/inotify.h>
    private static final int IN_MODIFY = 0x00000002;
    private static final int IN_ATTRIB = 0x00000004;
    private static final int IN_CLOSE_WRITE = 0x00000008;
    private static final int IN_MOVED_FROM = 0x00000040;
    private static final int IN_MOVED_TO = 0x00000080;
    private static final int IN_CREATE = 0x00000100;
    private static final int IN_DELETE = 0x00000200;
    private static final int IN_DELETE_SELF = 0x00000400;
    private static final int IN_Q_OVERFLOW = 0x00004000;
    private static final int IN_IGNORED = 0x00008000;
    private static final int IN_ISDIR = 0x40000000;
    /**
     * These two are flags for inotify_init1, not event bits; nonblocking lets read return at once
     * when nothing is queued, which ends the loop in readEvents.
     */
    private static final int IN_NONBLOCK = 0x00000800;
    private static final int IN_CLOEXEC = 0x00080000;
    private static final short POLLIN = 0x0001;

    /**
     * Bits asked of every watch; IN_Q_OVERFLOW and IN_IGNORED are left out because inotify(7)
     * delivers them without being asked.
     */
    private static final int WATCH_MASK = IN_MODIFY | IN_ATTRIB | IN_CLOSE_WRITE | IN_MOVED_FROM | IN_MOVED_TO | IN_CREATE | IN_DELETE
            | IN_DELETE_SELF;

    /** struct inotify_event without its name: wd, mask, cookie, len. */
    private static final int EVENT_HEADER = 16;

    private interface CLibrary extends Library {
        CLibrary INSTANCE = Native.load(com.sun.jna.Platform.C_LIBRARY_NAME, CLibrary.class);

        int inotify_init1(int flags);

        int inotify_add_watch(int fd, String pathname, int mask);

        int inotify_rm_watch(int fd, int wd);

        /**
         * NativeLong matches the platform width of size_t and ssize_t in read(2).
         */
        NativeLong read(int fd, byte[] buf, NativeLong count);

        /**
         * Only one pollfd is passed, so nfds is always 1.
         */
        int poll(PollFd fds, int nfds, int timeout);

        int close(int fd);
    }

    /** struct pollfd */
    @Structure.FieldOrder({ "fd", "events", "revents" })
    public static class PollFd extends Structure {
        public int fd;
        public short events;
        public short revents;
    }

    /**
     * Volatile because the reader thread and wakeup callers read it without a lock.
     */
    private volatile FileWatcher fileWatcher;

    /** How long the reading thread waits for events before it looks whether to stop, in ms. */
    private volatile int pollTimeout = 500;

    /**
     * -1 until the first watch is added and again after stop; guarded by the instance monitor.
     */
    private int fd = -1;

    private Thread reader;

    /**
     * Read without a lock by readLoop and wakeup, so stop takes effect within one poll timeout.
     */
    private volatile boolean running;

    /**
     * Inverse of watchesByFile; addWatch, stopWatching, handleEvent and stop always change both
     * maps together.
     */
    private final Map<Integer, File> watchesByWd = new HashMap<Integer, File>();

    private final Map<File, Integer> watchesByFile = new HashMap<File, Integer>();

    /** The paths given to startWatching: all are reported again when events were lost. */
    private final Set<File> roots = new LinkedHashSet<File>();

    /**
     * Shared by every readEvents call, so it is only touched while readLock is held.
     */
    private final byte[] buffer = new byte[64 * 1024];

    /**
     * Kept apart from the instance monitor so that watches can be added or removed while a batch
     * is being parsed.
     */
    private final Object readLock = new Object();

    public void setCheckInterval(long interval) {
        // Clamped to the int range of poll's timeout in ms: 0 gives 1, and 5000000000 gives
        // Integer.MAX_VALUE.
        pollTimeout = (int) Math.max(1, Math.min(interval, Integer.MAX_VALUE));
    }

    public void setFileWatcher(FileWatcher fileWatcher) {
        this.fileWatcher = fileWatcher;
    }

    public void startWatching(Collection<File> paths, boolean watchSubDirs) throws Exception {
        for (File path : paths) {
            startWatching(path, watchSubDirs);
        }
    }

    /**
     * Watches the path itself; the folders below it come from the scan (addBackupDirectory).
     */
    public void startWatching(File path, boolean watchSubDirs) throws Exception {
        synchronized (this) {
            roots.add(path);
        }
        addWatch(path);
    }

    public void addBackupDirectory(File dir) {
        try {
            addWatch(dir);
        } catch (IOException e) {
            log.log(Level.WARNING, "Unable to watch directory=" + dir + ", " + e, e);
        }
    }

    /** A file is watched with its folder; one whose folder is not watched is watched itself. */
    public void addBackupFile(File file) {
        // Made absolute because watchesByFile keys are absolute paths (addWatch).
        File parent = file.getAbsoluteFile().getParentFile();
        synchronized (this) {
            if (parent != null && watchesByFile.containsKey(parent)) {
                return;
            }
        }
        try {
            addWatch(file);
        } catch (IOException e) {
            log.log(Level.WARNING, "Unable to watch file=" + file + ", " + e, e);
        }
    }

    public synchronized boolean hasBackupPaths() {
        return !watchesByWd.isEmpty();
    }

    public void stopWatchingAll(Collection<File> paths) {
        for (File path : paths) {
            stopWatching(path);
        }
    }

    /** Stops watching the path and every folder below it. */
    public synchronized void stopWatching(File path) {
        roots.remove(path);
        // Path.startsWith compares whole name parts, so stopping /a/b also stops /a/b/c but not
        // /a/bc.
        java.nio.file.Path top = path.getAbsoluteFile().toPath();
        List<File> below = new ArrayList<File>();
        for (File watched : watchesByFile.keySet()) {
            if (watched.toPath().startsWith(top)) {
                below.add(watched);
            }
        }
        for (File watched : below) {
            Integer wd = watchesByFile.remove(watched);
            watchesByWd.remove(wd);
            if (fd >= 0) {
                // The kernel then queues IN_IGNORED for this wd, which handleEvent skips because
                // the wd is no longer mapped.
                CLibrary.INSTANCE.inotify_rm_watch(fd, wd);
            }
        }
    }

    /** Stops the reading thread and closes the inotify instance; every watch goes with it. */
    public void stop() {
        Thread t;
        // running is cleared and the thread taken under the lock, so a later addWatch starts a new
        // reader.
        synchronized (this) {
            running = false;
            t = reader;
            reader = null;
        }
        if (t != null) {
            try {
                // Waits one poll timeout plus a second, so the reader can leave poll before the
                // descriptor is closed below.
                t.join(pollTimeout + 1000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (this) {
            if (fd >= 0) {
                CLibrary.INSTANCE.close(fd);
                fd = -1;
            }
            watchesByWd.clear();
            watchesByFile.clear();
            roots.clear();
        }
        FileWatcher fw = fileWatcher;
        if (fw != null) {
            fw.finished();
        }
    }

    /** Reads the events waiting now, on the caller's thread. */
    public void wakeup() {
        // readEvents takes readLock, so this call waits for the reader thread rather than
        // interleaving with it.
        if (running) {
            readEvents();
        }
    }

    private synchronized void ensureStarted() throws IOException {
        if (fd >= 0) {
            return;
        }
        // Called from addWatch while holding the monitor, so only the first watch opens the
        // descriptor.
        fd = CLibrary.INSTANCE.inotify_init1(IN_NONBLOCK | IN_CLOEXEC);
        if (fd < 0) {
            throw new IOException("inotify_init1 failed, errno=" + Native.getLastError());
        }
        // Set before the thread starts; otherwise readLoop could see false and exit at once.
        running = true;
        reader = new Thread(this::readLoop, "Inotify");
        reader.setDaemon(true);
        reader.start();
        log.info("Inotify file watcher started - fd=" + fd);
    }

    private synchronized void addWatch(File path) throws IOException {
        File file = path.getAbsoluteFile();
        if (watchesByFile.containsKey(file)) {
            return;
        }
        ensureStarted();
        // The kernel takes the path as a string; a failure leaves both maps unchanged.
        int wd = CLibrary.INSTANCE.inotify_add_watch(fd, file.getPath(), WATCH_MASK);
        if (wd < 0) {
            // ENOSPC: fs.inotify.max_user_watches reached; ENOENT: gone meanwhile
            throw new IOException("inotify_add_watch failed for " + file + ", errno=" + Native.getLastError());
        }
        watchesByWd.put(wd, file);
        watchesByFile.put(file, wd);
    }

    /** Watches a folder that appeared, and the folders already in it. */
    private void addWatchTree(File dir) {
        // Not synchronized; each addBackupDirectory takes the monitor itself and logs instead of
        // throwing.
        FileWatcher fw = fileWatcher;
        if (fw != null && fw.ignore(dir)) {
            return;
        }
        addBackupDirectory(dir);
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // Symbolic links are skipped, so a link to an ancestor cannot make this recurse
                // without end.
                if (child.isDirectory() && !java.nio.file.Files.isSymbolicLink(child.toPath())) {
                    addWatchTree(child);
                }
            }
        }
    }

    private void readLoop() {
        PollFd pollFd = new PollFd();
        while (running) {
            int n;
            // fd is copied under the lock and the loop ends once stop has closed it.
            synchronized (this) {
                if (fd < 0) {
                    break;
                }
                pollFd.fd = fd;
            }
            pollFd.events = POLLIN;
            pollFd.revents = 0;
            // Returns 0 on timeout and a negative value on error; either way the loop goes round
            // and checks running again.
            n = CLibrary.INSTANCE.poll(pollFd, 1, pollTimeout);
            if (n > 0 && running) {
                readEvents();
            }
        }
        log.fine("Inotify reader stopped.");
    }

    private void readEvents() {
        boolean any = false;
        synchronized (readLock) {
            while (true) {
                int f;
                // fd is read again on every pass, since stop may close it between reads.
                synchronized (this) {
                    f = fd;
                }
                if (f < 0) {
                    break;
                }
                // On the nonblocking descriptor, read returns -1 (EAGAIN) once the queue is empty,
                // which ends the drain.
                int read = CLibrary.INSTANCE.read(f, buffer, new NativeLong(buffer.length)).intValue();
                if (read <= 0) {
                    break; // EAGAIN: nothing more for now
                }
                // The kernel writes the header ints in host byte order.
                ByteBuffer events = ByteBuffer.wrap(buffer, 0, read).order(ByteOrder.nativeOrder());
                // Each record is a 16-byte header and then len name bytes padded with NULs; a name
                // "a.txt" with len 16 takes 32 bytes and end stops at 5.
                while (events.remaining() >= EVENT_HEADER) {
                    int wd = events.getInt();
                    int mask = events.getInt();
                    events.getInt(); // cookie
                    int len = events.getInt();
                    byte[] name = new byte[len];
                    events.get(name);
                    int end = 0;
                    while (end < len && name[end] != 0) {
                        end++;
                    }
                    handleEvent(wd, mask, new String(name, 0, end, StandardCharsets.UTF_8));
                    any = true;
                }
            }
        }
        // finished is called once per drained batch, after readLock is released.
        FileWatcher fw = fileWatcher;
        if (any && fw != null) {
            fw.finished();
        }
    }

    private void handleEvent(int wd, int mask, String name) {
        // After an overflow the queued events are incomplete, so every root is reported instead of
        // single files.
        if ((mask & IN_Q_OVERFLOW) != 0) {
            List<File> all;
            synchronized (this) {
                // roots is copied so that reporting runs outside the monitor.
                all = new ArrayList<File>(roots);
            }
            log.warning("Inotify events were lost, checking every watched path again - " + all);
            for (File root : all) {
                report(root);
            }
            return;
        }
        File watched;
        synchronized (this) {
            watched = watchesByWd.get(wd);
            // IN_IGNORED means the kernel dropped the watch, so both map entries go and nothing is
            // reported.
            if (watched != null && (mask & IN_IGNORED) != 0) {
                // the watch is gone: its folder was deleted or unmounted
                watchesByWd.remove(wd);
                watchesByFile.remove(watched);
                return;
            }
        }
        // Events for a wd no longer mapped, such as one removed by stopWatching, are dropped.
        if (watched == null) {
            return;
        }
        // An empty name means the event is about the watched path itself, e.g. IN_DELETE_SELF or a
        // file watched directly.
        File file = name.isEmpty() ? watched : new File(watched, name);
        // Only a folder named inside a watched folder changes the watches; moving one away drops
        // its whole subtree.
        if ((mask & IN_ISDIR) != 0 && !name.isEmpty()) {
            if ((mask & (IN_CREATE | IN_MOVED_TO)) != 0) {
                addWatchTree(file);
            } else if ((mask & IN_MOVED_FROM) != 0) {
                stopWatching(file);
            }
        }
        report(file);
    }

    private void report(File file) {
        FileWatcher fw = fileWatcher;
        // A path the FileWatcher ignores is never reported.
        if (fw != null && !fw.ignore(file)) {
            fw.fileModified(file);
        }
    }

    @Override
    public synchronized String toString() {
        return "JNAInotifyFileWatcherDriver[fd=" + fd + ", running=" + running + ", #watches=" + watchesByWd.size() + ", roots=" + roots + "]";
    }
}
