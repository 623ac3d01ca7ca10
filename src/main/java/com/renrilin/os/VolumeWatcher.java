/*
 * Keeps the last list of mounted roots from RootPaths.getRootFiles, and on a worker thread
 * compares a fresh list with it, passing any volumes added or removed to every handler. Adding a
 * handler gives it a copy of the current list and calls worker.start; removing the last handler
 * stops the worker. The list is read and replaced under the watcher's lock, but handlers are
 * called outside it.
 */
package com.renrilin.os;

import com.renrilin.utils.AWorker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tells its handlers which volumes are mounted: all of them when a handler is added, then the
 * volumes added and removed since, looked for every few seconds while it has handlers.
 */
public class VolumeWatcher {

    private static final Logger log = Logger.getLogger(VolumeWatcher.class.getName());

    private static final long CHECK_INTERVAL = 5000;

    public interface IVolumeHandler {

        void initialVolumes(Collection<Volume> volumes);

        void changedVolumes(Collection<Volume> added, Collection<Volume> removed);
    }

    private final List<IVolumeHandler> handlers = new CopyOnWriteArrayList<IVolumeHandler>();

    private final Worker worker = new Worker();

    /**
     * Volumes are equal by root folder alone, so a new name at the same root counts as neither
     * added nor removed.
     */
    private List<Volume> volumes = RootPaths.getRootFiles();

    public synchronized void addHandler(IVolumeHandler handler) {
        handlers.add(handler);
        handler.initialVolumes(new ArrayList<Volume>(volumes));
        worker.start();
    }

    public synchronized void removeHandler(IVolumeHandler handler) {
        handlers.remove(handler);
        if (handlers.isEmpty()) {
            worker.stop();
        }
    }

    private void checkVolumes() {
        Collection<Volume> added;
        Collection<Volume> removed;
        synchronized (this) {
            List<Volume> now = RootPaths.getRootFiles();
            // For example, holding [/, /Volumes/A] and now seeing [/, /Volumes/B] gives added
            // [/Volumes/B] and removed [/Volumes/A].
            added = new ArrayList<Volume>(now);
            added.removeAll(volumes);
            removed = new ArrayList<Volume>(volumes);
            removed.removeAll(now);
            volumes = now;
        }
        if (!added.isEmpty() || !removed.isEmpty()) {
            log.info("Volumes changed - added=" + added + ", removed=" + removed);
            // The copy-on-write list lets this loop run without the lock while handlers are added
            // or removed.
            for (IVolumeHandler handler : handlers) {
                handler.changedVolumes(added, removed);
            }
        }
    }

    private class Worker extends AWorker {

        Worker() {
            super("VolWatch");
        }

        @Override
        protected void doWork() {
            checkVolumes();
        }

        @Override
        protected void delay() throws InterruptedException {
            super.delay();
            // Waits on the worker's own monitor, not the watcher's, so checks are spaced
            // CHECK_INTERVAL (5 seconds) apart without blocking addHandler or removeHandler.
            synchronized (this) {
                if (isRunning()) {
                    wait(CHECK_INTERVAL);
                }
            }
        }

        @Override
        protected boolean handleException(Throwable e) {
            log.log(Level.WARNING, "Exception checking volumes - " + e, e);
            return true;
        }
    }
}
