package com.renrilin.os;

import com.renrilin.io.CopyJob;
import com.renrilin.queue.JobQueue;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the copy jobs of a queue, one at a time, in its own thread, until the queue is closed.
 */
public class FileCopier {

    private static final Logger log = Logger.getLogger(FileCopier.class.getName());

    private final JobQueue<CopyJob> queue;

    public FileCopier(JobQueue<CopyJob> queue) {
        this.queue = queue;
    }

    public void start() {
        final Thread thread = new Thread("FileCopier") {
            @Override
            public void run() {
                try {
                    CopyJob job;
                    while ((job = queue.next()) != null) {
                        queue.run(job);
                    }
                } catch (InterruptedException e) {
                    log.log(Level.WARNING, "FileCopier interrupted, " + e);
                }
                log.info("FileCopier stopped.");
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Queues the job to run after those already queued.
     */
    public void add(CopyJob job) {
        queue.add(job);
    }
}
