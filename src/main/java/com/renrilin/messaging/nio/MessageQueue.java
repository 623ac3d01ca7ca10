/*
 * Workers take packets from one shared unbounded queue. For each packet they deliver every message
 * to its connection's session and then call messagesHandled. close stops the workers and drops
 * queued packets.
 */
package com.renrilin.messaging.nio;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Worker threads that hand received messages to their sessions, one packet per connection at a
 * time, and then let the connection read on.
 */
final class MessageQueue {

    private static final Logger log = Logger.getLogger(MessageQueue.class.getName());

    private final String name;

    private final int numWorkers;

    private final LinkedBlockingQueue<MessageQueuePacket> queue = new LinkedBlockingQueue<MessageQueuePacket>();

    private final List<Thread> workers = new ArrayList<Thread>();

    private volatile boolean closed;

    MessageQueue(String name, int numWorkers) {
        this.name = name;
        // At least one worker: 0 or a negative count gives 1.
        this.numWorkers = Math.max(1, numWorkers);
    }

    synchronized void start() {
        // Calling start again while workers exist, or after close, does nothing; a closed queue
        // cannot be restarted.
        if (workers.isEmpty() && !closed) {
            for (int i = 0; i < numWorkers; i++) {
                final Thread t = new Thread(this::work, name + "-worker-" + i);
                t.setDaemon(true);
                workers.add(t);
                t.start();
            }
        }
    }

    void add(MessageQueuePacket packet) {
        // Packets added after close are dropped.
        if (!closed) {
            queue.add(packet);
        }
    }

    synchronized void close() {
        closed = true;
        // The interrupt wakes workers blocked in take so they see closed and exit; cleared packets
        // never get their messagesHandled call.
        for (Thread t : workers) {
            t.interrupt();
        }
        workers.clear();
        queue.clear();
    }

    private void work() {
        while (!closed) {
            final MessageQueuePacket packet;
            try {
                packet = queue.take();
            } catch (InterruptedException e) {
                // An interrupt only loops back to check closed.
                continue;
            }
            handle(packet);
        }
    }

    private static void handle(MessageQueuePacket packet) {
        final MessageConnection connection = packet.connection;
        final Session session = connection.getSession();
        // One receiver failure is logged and the remaining messages of the packet are still
        // delivered.
        for (IMessage message : packet.messages) {
            try {
                session.receiveMessage(message);
            } catch (Throwable t) {
                log.log(Level.WARNING, "Receiver failed for " + message + ", " + session, t);
            }
        }
        try {
            // Called once per packet after all its messages, so the connection reads on only when
            // the whole packet is handled.
            connection.messagesHandled();
        } catch (RuntimeException e) {
            // a message that cannot be built ends the connection
            log.log(Level.WARNING, "Closing " + connection, e);
            connection.close();
        }
    }
}
