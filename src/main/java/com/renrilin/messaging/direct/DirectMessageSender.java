package com.renrilin.messaging.direct;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageSender;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands each message, on the sending thread, to the paired session in the same process. No bytes
 * are moved, so the byte rates are zero. Closing closes the paired session too.
 */
public class DirectMessageSender implements IMessageSender {

    private volatile Session session;

    private volatile boolean closed;

    private volatile long lastReadTime;

    private volatile long lastWriteTime;

    // messages the paired sender is handing to this sender's session
    private final AtomicInteger receiving = new AtomicInteger();

    /**
     * @param session the session that receives what this sender sends
     */
    public void setSession(Session session) {
        this.session = session;
    }

    public void sendMessage(IMessage message) throws MessageException {
        final Session target = session;
        if (closed || target == null || target.isClosed()) {
            throw new MessagingClosed();
        }
        final DirectMessageSender peer = (DirectMessageSender) target.getMessageSender();
        final long now = System.currentTimeMillis();
        lastWriteTime = now;
        peer.lastReadTime = now;
        message.setSession(target);
        peer.receiving.incrementAndGet();
        try {
            target.receiveMessage(message);
        } finally {
            peer.receiving.decrementAndGet();
        }
    }

    public void close() {
        if (!closed) {
            closed = true;
            final Session target = session;
            if (target != null) {
                target.close();
            }
        }
    }

    public long getLastReadTime() {
        return lastReadTime;
    }

    public long getLastWriteTime() {
        return lastWriteTime;
    }

    public boolean isActive() {
        return receiving.get() > 0;
    }

    public int getNumberPendingMessages() {
        return receiving.get();
    }

    public double getReadRateInBytesPerSec() {
        return 0;
    }

    public double getAverageReadRateInBytesPerSec() {
        return 0;
    }

    public double getWriteRateInBytesPerSec() {
        return 0;
    }

    public double getAverageWriteRateInBytesPerSec() {
        return 0;
    }
}
