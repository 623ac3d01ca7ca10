/*
 * Runs every connection of one named factory on a single daemon selector thread started by start.
 * Other threads ask to listen or connect; those registrations are queued as tasks that the
 * selector thread runs before each select, and ready keys are then dispatched to accept, finish a
 * connect, read into the Connection or drain its send queue. Connections are built by reflection,
 * each with its own Context, and stay in a set until that context closes. A write rate limit
 * throttles connections by masking their write interest until the factory's meter drops below it.
 * stop ends the loop, and shutdown then closes everything.
 */
package com.renrilin.nio.net;

import com.renrilin.net.SocketFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Makes and runs non-blocking TCP connections: listens and accepts, connects out, and moves the
 * data of every connection on one selector thread.
 */
public class Factory {

    private static final Logger log = Logger.getLogger(Factory.class.getName());

    private final String name;

    private final SocketFactory channelFactory = new SocketFactory();

    /**
     * newConnection builds instances through the no-argument constructor by reflection.
     */
    private Class<? extends Connection> connectionType = Connection.class;

    /**
     * Keyed by address and port as text, so a null address gives a key such as "null:80".
     */
    private final Map<String, ServerSocketChannel> listeners = new ConcurrentHashMap<String, ServerSocketChannel>();

    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>();

    /**
     * Used only on the selector thread, so a plain list is enough.
     */
    private final List<Connection> throttled = new ArrayList<Connection>();

    private final RateMeter readMeter = new RateMeter();

    private final RateMeter writeMeter = new RateMeter();

    /**
     * 0 or less means no limit; otherwise compared with the write meter's window bytes.
     */
    private volatile long writeRateLimit;

    private volatile Selector selector;

    private Thread thread;

    public Factory(String name) {
        this.name = name;
    }

    public void setConnectionType(Class<? extends Connection> type) {
        connectionType = type;
    }

    /**
     * The socket options every new connection gets.
     */
    public SocketFactory getChannelFactory() {
        return channelFactory;
    }

    public synchronized void start() {
        // A start while the thread is running does nothing.
        if (thread == null) {
            try {
                selector = Selector.open();
            } catch (IOException e) {
                throw new IllegalStateException("Unable to open selector for " + name, e);
            }
            thread = new Thread(this::run, name + "-nio");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Closes every listener and connection and ends the selector thread.
     */
    public void stop() {
        final Thread t;
        synchronized (this) {
            t = thread;
            // Clearing thread under the lock makes isRunning false for the loop; wakeup then frees
            // a select that is blocked.
            thread = null;
        }
        if (t != null) {
            wakeup();
            // A stop called from the selector thread, such as from a handler, cannot join itself;
            // the loop ends once the current dispatch returns.
            if (t != Thread.currentThread()) {
                try {
                    // Waits at most five seconds for the loop and shutdown to finish.
                    t.join(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private synchronized boolean isRunning(Thread t) {
        return thread == t;
    }

    void wakeup() {
        final Selector s = selector;
        if (s != null) {
            s.wakeup();
        }
    }

    public void listen(IConnectionHandler handler, String address, int port) throws IOException {
        final ServerSocketChannel server = ServerSocketChannel.open();
        try {
            server.configureBlocking(false);
            server.socket().setReuseAddress(true);
            // A null address binds every local address.
            server.bind(address == null ? new InetSocketAddress(port) : new InetSocketAddress(address, port));
        } catch (IOException | RuntimeException e) {
            server.close();
            throw e;
        }
        // A second listen with the same address and port closes the earlier channel.
        final ServerSocketChannel old = listeners.put(listenKey(address, port), server);
        if (old != null) {
            old.close();
        }
        // The handler rides as the key attachment, and accept gives it to every connection made
        // from this listener.
        onSelector(() -> server.register(selector, SelectionKey.OP_ACCEPT, handler));
    }

    public void cancelListen(String address, int port) {
        final ServerSocketChannel server = listeners.remove(listenKey(address, port));
        if (server != null) {
            try {
                // Closing the channel also cancels its selection key, so no more connections are
                // accepted on it.
                server.close();
            } catch (IOException e) {
                log.log(Level.FINE, "cancelListen " + address + ":" + port, e);
            }
        }
    }

    private static String listenKey(String address, int port) {
        return address + ":" + port;
    }

    public Connection connect(IConnectionHandler handler, InetSocketAddress remote) throws IOException {
        return connect(handler, remote, null, connectionType);
    }

    public Connection connect(IConnectionHandler handler, InetSocketAddress remote, InetSocketAddress bind) throws IOException {
        return connect(handler, remote, bind, connectionType);
    }

    /**
     * Starts connecting and returns at once; the handler hears when the connection is up. A
     * failure is kept in the connection's context and leaves its state 0.
     */
    public Connection connect(IConnectionHandler handler, InetSocketAddress remote, InetSocketAddress bind, Class<? extends Connection> type)
        throws IOException {
        final SocketChannel channel = SocketChannel.open();
        final Connection connection;
        // Set once the connection is in the connections set, so a later failure can take it out
        // again.
        Connection made = null;
        try {
            channel.configureBlocking(false);
            channelFactory.configure(channel.socket());
            if (bind != null) {
                channel.bind(bind);
            }
            connection = newConnection(type, channel, handler);
            made = connection;
            // A non-blocking connect may finish at once; then no connection is pending and the
            // queued registration calls established directly instead of waiting for OP_CONNECT.
            channel.connect(remote);
            onSelector(() -> {
                final SelectionKey key = channel.register(selector, SelectionKey.OP_CONNECT, connection);
                connection.getContext().setKey(key);
                if (!channel.isConnectionPending()) {
                    established(connection, key);
                }
            });
        } catch (IOException | RuntimeException e) {
            channel.close();
            if (made != null) {
                removed(made);
            }
            // UnresolvedAddressException is unchecked, so it is turned into an IOException that
            // names the address.
            if (e instanceof UnresolvedAddressException) {
                throw new IOException("Unresolved address " + remote, e);
            }
            throw e;
        }
        return connection;
    }

    public void cancelConnect(IConnection connection) {
        // Before the connect finishes the context was never established, so closing here leaves
        // the state 0 and the handler's closed is not called.
        connection.close();
    }

    public void close(Connection connection) {
        connection.close();
    }

    private Connection newConnection(Class<? extends Connection> type, SocketChannel channel, IConnectionHandler handler) throws IOException {
        final Connection connection;
        try {
            connection = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("Unable to create connection " + type, e);
        }
        connection.setContext(new Context(this, channel, handler, connection));
        // The connection stays here until its context closes and calls removed.
        connections.add(connection);
        return connection;
    }

    void removed(Connection connection) {
        connections.remove(connection);
    }

    private interface SelectorTask {
        void run() throws IOException;
    }

    /**
     * Runs a registration on the selector thread, where it cannot race a select.
     */
    private void onSelector(SelectorTask task) throws IOException {
        // selector is null before start and after shutdown.
        if (selector == null) {
            throw new IOException("Factory " + name + " is not started");
        }
        // The caller has already returned, so a failure inside the task is only logged on the
        // selector thread.
        tasks.add(() -> {
            try {
                task.run();
            } catch (IOException | RuntimeException e) {
                log.log(Level.WARNING, "Factory " + name + " unable to register channel", e);
            }
        });
        wakeup();
    }

    private void run() {
        final Thread self = Thread.currentThread();
        try {
            while (isRunning(self)) {
                Runnable task;
                // Queued registrations run before select so new channels are watched in this
                // round.
                while ((task = tasks.poll()) != null) {
                    task.run();
                }
                releaseThrottled();
                // With throttled connections select wakes at least every 100 ms so
                // releaseThrottled can check the meter again; otherwise it waits for a ready key
                // or a wakeup.
                selector.select(throttled.isEmpty() ? 0 : 100);
                final Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
                while (keys.hasNext()) {
                    final SelectionKey key = keys.next();
                    // The selector never clears its selected set, so each key is removed before
                    // handling or it would come back next round.
                    keys.remove();
                    handle(key);
                }
            }
        } catch (IOException | ClosedSelectorException e) {
            log.log(Level.WARNING, "Factory " + name + " selector failed", e);
        } finally {
            // Whether the loop ended through stop or a selector failure, listeners, connections
            // and the selector are closed.
            shutdown();
        }
    }

    private void shutdown() {
        for (ServerSocketChannel server : listeners.values()) {
            try {
                server.close();
            } catch (IOException e) {
                log.log(Level.FINE, "close listener", e);
            }
        }
        listeners.clear();
        // Iterates a copy because each close removes the connection from the set through
        // Context.close.
        for (Connection c : new ArrayList<Connection>(connections)) {
            c.close();
        }
        tasks.clear();
        try {
            selector.close();
        } catch (IOException e) {
            log.log(Level.FINE, "close selector", e);
        }
        selector = null;
    }

    private void handle(SelectionKey key) {
        if (!key.isValid()) {
            return;
        }
        // Listening keys carry the handler, not a Connection, so they are dealt with before the
        // cast.
        if (key.isAcceptable()) {
            accept(key);
            return;
        }
        final Connection c = (Connection) key.attachment();
        try {
            if (key.isConnectable()) {
                // false means the connect is still pending and the key stays on OP_CONNECT;
                // established then sets the key to the context's interest.
                if (((SocketChannel) key.channel()).finishConnect()) {
                    established(c, key);
                }
                return;
            }
            if (key.isReadable()) {
                final int n = c.read();
                if (n > 0) {
                    c.setLastReadTime(System.currentTimeMillis());
                    c.readMeter.add(n);
                    readMeter.add(n);
                }
            }
            // A read and a write may both be ready; a read that closed the connection cancels the
            // key, hence the validity check before writing.
            if (key.isValid() && key.isWritable()) {
                write(c);
            }
        } catch (Exception e) {
            // A failure while the state is still 0 is the connect failure that callers read from
            // getFailureException.
            if (c.getState() == Connection.DISCONNECTED) {
                c.getContext().setFailureException(e);
            }
            log.log(Level.FINE, "Closing " + c, e);
            c.close();
        }
    }

    private void write(Connection c) throws IOException {
        final long limit = writeRateLimit;
        // Example: with a limit of 1000000 and the window already at 1000000, the connection's
        // write interest is masked, it waits in throttled and nothing is written this round.
        if (limit > 0 && writeMeter.getWindowBytes() >= limit) {
            c.getContext().setThrottled(true);
            throttled.add(c);
            return;
        }
        final long n = c.writeQueued();
        if (n > 0) {
            c.setLastWriteTime(System.currentTimeMillis());
            c.writeMeter.add(n);
            writeMeter.add(n);
        }
    }

    private void releaseThrottled() {
        final long limit = writeRateLimit;
        // Every throttled connection is released together once the window is below the limit or
        // the limit is removed.
        if (!throttled.isEmpty() && (limit <= 0 || writeMeter.getWindowBytes() < limit)) {
            for (Connection c : throttled) {
                c.getContext().setThrottled(false);
            }
            throttled.clear();
        }
    }

    private void accept(SelectionKey key) {
        SocketChannel channel = null;
        try {
            channel = ((ServerSocketChannel) key.channel()).accept();
            // accept returns null when no connection is waiting.
            if (channel == null) {
                return;
            }
            channel.configureBlocking(false);
            channelFactory.configure(channel.socket());
            final Connection c = newConnection(connectionType, channel, (IConnectionHandler) key.attachment());
            established(c, channel.register(selector, SelectionKey.OP_READ, c));
        } catch (IOException e) {
            log.log(Level.WARNING, "Factory " + name + " accept failed", e);
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException ignored) {
                    // already failing
                }
            }
        }
    }

    private void established(Connection c, SelectionKey key) {
        final Context context = c.getContext();
        // Key and state are set before context.established so that the handler's connected sees a
        // CONNECTED connection whose interest changes reach the key.
        context.setKey(key);
        c.setState(Connection.CONNECTED);
        // The last read time starts at the moment of connecting.
        c.setLastReadTime(System.currentTimeMillis());
        context.established();
        try {
            context.getHandler().connected(c);
        } catch (Exception e) {
            log.log(Level.WARNING, "Connection handler failed, closing " + c, e);
            // established was already set, so closing here also calls the handler's closed.
            c.close();
        }
    }

    public double getReadRate() {
        return readMeter.getRate();
    }

    public double getAverageReadRate() {
        return readMeter.getAverageRate();
    }

    public double getWriteRate() {
        return writeMeter.getRate();
    }

    public double getAverageWriteRate() {
        return writeMeter.getAverageRate();
    }

    /**
     * @param bytesPerSecond 0 or less for no limit
     */
    public void setWriteRateLimit(long bytesPerSecond) {
        writeRateLimit = bytesPerSecond;
        // Wakes the loop so a new or removed limit is checked by releaseThrottled without waiting
        // for the next timeout.
        wakeup();
    }

    public long getWriteRateLimit() {
        return writeRateLimit;
    }

    @Override
    public String toString() {
        return "Factory[" + name + ", #listeners=" + listeners.size() + ", #connections=" + connections.size() + "]";
    }
}
