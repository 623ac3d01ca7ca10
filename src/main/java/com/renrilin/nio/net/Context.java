/*
 * Tracks one connection's channel and the interest set the selector should watch, and pushes
 * changes to the selection key only once a key is set and established has been called. The wanted
 * interest lives in ops and may be changed from any thread under the instance lock; throttling
 * masks out write interest without losing it, so clearing the throttle restores it. close runs at
 * most once, cancels the key, closes the channel, removes the connection from the factory and
 * calls the handler's closed only for connections that were established.
 */
package com.renrilin.nio.net;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The factory's side of one connection: its channel, handler and the read/write interest the
 * selector watches. Interest may be changed from any thread.
 */
public class Context {

    private static final Logger log = Logger.getLogger(Context.class.getName());

    private final Factory factory;

    private final SocketChannel channel;

    private final IConnectionHandler handler;

    private final Connection connection;

    private SelectionKey key;

    /**
     * Wanted interest before the throttle mask; starts as read only, and callers add write.
     */
    private int ops = SelectionKey.OP_READ;

    private boolean throttled;

    /**
     * Until set, interest changes are only recorded in ops; established() then applies them to the
     * key.
     */
    private boolean established;

    private boolean closed;

    private volatile Exception failureException;

    Context(Factory factory, SocketChannel channel, IConnectionHandler handler, Connection connection) {
        this.factory = factory;
        this.channel = channel;
        this.handler = handler;
        this.connection = connection;
    }

    /**
     * @return the channel, or null once the connection is closed
     */
    public synchronized SocketChannel getChannel() {
        // Connection treats null as closed and throws.
        return closed ? null : channel;
    }

    /**
     * @return why connecting failed, or null
     */
    public Exception getFailureException() {
        return failureException;
    }

    void setFailureException(Exception e) {
        failureException = e;
    }

    public void addReadInterest() {
        changeInterest(SelectionKey.OP_READ, true);
    }

    public void removeReadInterest() {
        changeInterest(SelectionKey.OP_READ, false);
    }

    public void addWriteInterest() {
        changeInterest(SelectionKey.OP_WRITE, true);
    }

    public void removeWriteInterest() {
        changeInterest(SelectionKey.OP_WRITE, false);
    }

    private synchronized void changeInterest(int op, boolean on) {
        // Example: ops READ (1) with WRITE (4) turned on gives 5; turning WRITE off gives 1 again.
        ops = on ? ops | op : ops & ~op;
        apply();
    }

    synchronized void setKey(SelectionKey key) {
        this.key = key;
    }

    synchronized void setThrottled(boolean throttled) {
        this.throttled = throttled;
        apply();
    }

    /**
     * Marks the connection established and starts watching its interest.
     */
    synchronized void established() {
        established = true;
        apply();
    }

    private void apply() {
        if (established && key != null && key.isValid()) {
            try {
                // While throttled, write is hidden from the key only, so ops 5 is applied as 1 but
                // kept as 5 for when the throttle is lifted.
                key.interestOps(throttled ? ops & ~SelectionKey.OP_WRITE : ops);
                // Wakes a blocked select so the new interest set takes effect without waiting for
                // other traffic.
                factory.wakeup();
            } catch (CancelledKeyException e) {
                // closing
            }
        }
    }

    IConnectionHandler getHandler() {
        return handler;
    }

    /**
     * Closes the channel once and tells the handler if the connection was established.
     */
    void close() {
        final boolean wasEstablished;
        // The flag is checked and set under the lock, so concurrent closes run the rest only once.
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            wasEstablished = established;
            if (key != null) {
                key.cancel();
            }
        }
        // Closing the channel, removal from the factory and the handler callback happen outside
        // the lock, so the handler runs without holding this context's lock.
        try {
            channel.close();
        } catch (IOException e) {
            log.log(Level.FINE, "Closing " + channel, e);
        }
        factory.removed(connection);
        if (wasEstablished) {
            handler.closed(connection);
        }
    }

    @Override
    public String toString() {
        return "Context[" + channel + ", ops=" + ops + ", closed=" + closed + "]";
    }
}
