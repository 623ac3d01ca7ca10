package com.renrilin.queue;

import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.FileUtility;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Jobs waiting to be run, first in first out, kept in a file across restarts (load and save). One
 * worker takes the jobs (next) and runs them (run); a job leaves the queue once it is done. The
 * listeners are told when a job is queued or canceled while waiting (JobUpdateEvent), when it
 * starts (JobStartedEvent) and when it stops (JobStoppedEvent), in the thread that did it.
 */
public class JobQueue<T extends IJob> {

    private static final Logger log = Logger.getLogger(JobQueue.class.getName());

    private final String filename;

    private final List<T> jobs = new ArrayList<T>();

    private final List<IListener> listeners = new CopyOnWriteArrayList<IListener>();

    /** The job being run, null if none. */
    private T current;

    private boolean closed;

    /**
     * @param filename the file the queue is saved in
     */
    public JobQueue(String filename) {
        this.filename = filename;
    }

    /**
     * Adds the jobs saved in the file (none if there is no file yet).
     */
    @SuppressWarnings("unchecked")
    public synchronized void load() {
        try {
            final List<T> saved = (List<T>) CompressUtility.uncompressObject(FileUtility.readBytes(filename));
            jobs.addAll(saved);
            notifyAll();
        } catch (FileNotFoundException e) {
            // nothing saved yet
        } catch (Throwable e) {
            log.log(Level.WARNING, "Unable to load the job queue, starting empty. file=" + filename + ", " + e, e);
        }
    }

    /**
     * Writes the jobs not yet done to the file.
     */
    public synchronized void save() {
        try {
            FileUtility.writeBytes(filename, CompressUtility.compressObject(new ArrayList<T>(jobs)));
        } catch (Throwable e) {
            log.log(Level.WARNING, "Unable to save the job queue. file=" + filename + ", " + e, e);
        }
    }

    /**
     * Hands out no more jobs, and stops the running one as not done, so it stays queued.
     */
    public void close() {
        final T running;
        synchronized (this) {
            closed = true;
            running = current;
            notifyAll();
        }
        if (running != null) {
            running.stop(false);
        }
    }

    public void add(T job) {
        synchronized (this) {
            jobs.add(job);
            notifyAll();
        }
        fire(new JobUpdateEvent(job));
    }

    /**
     * @return a copy of the jobs, in the order they run
     */
    public synchronized List<T> list() {
        return new ArrayList<T>(jobs);
    }

    /**
     * @return the queued job with this id, or null
     */
    public synchronized T getJob(long id) {
        for (T job : jobs) {
            if (job.getId() == id) {
                return job;
            }
        }
        return null;
    }

    /**
     * Cancels the job with this id: a waiting job leaves the queue now, the running one once it
     * has stopped.
     * @return the job, or null if none has this id
     */
    public T cancel(long id) {
        final T job;
        final boolean waiting;
        synchronized (this) {
            job = getJob(id);
            if (job == null) {
                return null;
            }
            waiting = job != current;
            if (waiting) {
                jobs.remove(job);
            }
        }
        job.cancel();
        if (waiting) {
            fire(new JobUpdateEvent(job));
        }
        return job;
    }

    public void addListeners(IListener... added) {
        for (IListener l : added) {
            listeners.add(l);
        }
    }

    public void removeListener(IListener listener) {
        listeners.remove(listener);
    }

    /**
     * Waits for a job to run.
     * @return the first queued job, or null once the queue is closed
     */
    public synchronized T next() throws InterruptedException {
        while (!closed && jobs.isEmpty()) {
            wait();
        }
        return closed ? null : jobs.get(0);
    }

    /**
     * Runs the job (one from next) in this thread. It leaves the queue if it ends done.
     */
    public void run(T job) {
        synchronized (this) {
            if (closed) {
                return;
            }
            current = job;
        }
        fire(new JobStartedEvent(job));
        try {
            job.run();
        } catch (Throwable e) {
            log.log(Level.WARNING, "Job failed, " + job + ", " + e, e);
            job.stop(true);
        } finally {
            synchronized (this) {
                current = null;
                if (job.isDone()) {
                    jobs.remove(job);
                }
            }
        }
        fire(new JobStoppedEvent(job));
    }

    private void fire(IEvent event) {
        for (IListener l : listeners) {
            l.handleEvent(event);
        }
    }

    public void log() {
        final List<T> copy = list();
        log.config("JobQueue.file=" + filename + ", jobs=" + copy.size());
        for (T job : copy) {
            log.config("JobQueue.job=" + job);
        }
    }

    /**
     * What a listener of the queue handles; its events reach it through a com.renrilin.event.Listener.
     */
    public interface Listener {

        void handleEvent(JobStartedEvent event);

        void handleEvent(JobUpdateEvent event);

        void handleEvent(JobStoppedEvent event);
    }

    public abstract static class JobEvent implements IEvent {

        private final IJob job;

        protected JobEvent(IJob job) {
            this.job = job;
        }

        public IJob getJob() {
            return job;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[" + job + "]";
        }
    }

    /** A job starts running. */
    public static class JobStartedEvent extends JobEvent {
        public JobStartedEvent(IJob job) {
            super(job);
        }
    }

    /** A job was queued, or canceled before it ran. */
    public static class JobUpdateEvent extends JobEvent {
        public JobUpdateEvent(IJob job) {
            super(job);
        }
    }

    /** A job stopped running: done (see isDone), or stopped to run again later. */
    public static class JobStoppedEvent extends JobEvent {
        public JobStoppedEvent(IJob job) {
            super(job);
        }
    }
}
