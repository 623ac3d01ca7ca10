/*
 * Holds items in a delegate blocking queue and hands them to a function in batches. Each
 * successful offer asks one daemon thread to wait for the current window, drain everything queued
 * so far, and apply the function to that batch, so items arriving during the wait join the same
 * batch.
 */
package com.renrilin.queue;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.util.concurrent.ForwardingBlockingQueue;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class StoreAndForwardQueue<T> extends ForwardingBlockingQueue<T> {
    private static final Logger log = LoggerFactory.getLogger(StoreAndForwardQueue.class);
    private BlockingQueue<T> delegate;
    private Function<Collection<T>, ?> func;
    private Supplier<Long> windowSize;
    private String name;
    private ThreadPoolExecutor exec;

    /**
     * 
     * @param delegate BlockingQueue used for buffer
     * @param func function to execute on a collection once all the data in the BlockingQueue has been drained
     * @param windowSize Supplier to return the millisecond wait time before calling the func with the queue
     * @param name name for thread
     */
    public StoreAndForwardQueue(BlockingQueue<T> delegate, Function<Collection<T>, Void> func, Supplier<Long> windowSize, String name) {
        this.delegate = delegate;
        this.func = func;
        this.windowSize = windowSize;
        this.name = name;
        // One thread with a one-slot task queue and a discard policy allows at most one running
        // and one pending drain. With a 500 ms window and offers at 0, 100 and 200 ms, the first
        // drain takes all three items at 500 ms, the third request is dropped, and the pending
        // drain later takes whatever came after, possibly an empty collection.
        exec = new ThreadPoolExecutor(1, 1, 1000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(1), new ThreadFactoryBuilder().setDaemon(
                true).setNameFormat(this.name + " %1$d").build(), new ThreadPoolExecutor.DiscardPolicy());
        exec.prestartAllCoreThreads();
    }

    @Override
    protected BlockingQueue<T> delegate() {
        return this.delegate;
    }

    @Override
    public boolean offer(T t) {
        // Only a successful offer through this method schedules a drain.
        if (delegate().offer(t)) {
            exec.execute(new DrainRunnable());
            return true;
        }
        else {
            return false;
        }
    }

    private class DrainRunnable implements Runnable {
        @Override
        public void run() {
            try {
                // The window is read for each drain; on interrupt the items stay queued for a
                // later drain.
                Thread.sleep(windowSize.get());
            } catch (InterruptedException ie) {
                log.info("Interruption while waiting", ie);
                return;
            }
            Collection<T> foo = new LinkedList<T>();
            delegate.drainTo(foo);
            func.apply(foo);
        }
    }
}
