package com.renrilin.queue;

import java.io.Serializable;

/**
 * A piece of work a JobQueue holds until a worker runs it. Jobs are saved with their queue, so
 * one stopped before it was done runs again after a restart.
 */
public interface IJob extends Serializable {

    /**
     * @return the id the queue finds the job by
     */
    long getId();

    /**
     * Does the work in the calling thread, until it is done or stopped.
     */
    void run();

    /**
     * Stops the job. A job stopped as not done stays queued, to run again later.
     * @param done true if the job is finished with (it ended, failed or is given up)
     */
    void stop(boolean done);

    /**
     * Gives the job up: it is stopped as done, and marked canceled.
     */
    void cancel();

    boolean isDone();
}
