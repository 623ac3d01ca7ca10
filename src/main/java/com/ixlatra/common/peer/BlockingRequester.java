package com.ixlatra.common.peer;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageReceiverProxyTarget;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.exception.PeerException;

import java.util.logging.Logger;

/**
 * Sends one request to a remote peer and waits for its answer: the answer comes to this object
 * (it is the request's receiver), not to the session's usual receiver.
 *
 * @param <Q> the request
 * @param <R> the answer
 */
public class BlockingRequester<Q extends IRequestMessage, R extends IMessage> implements IMessageReceiverProxyTarget {

    private static final Logger log = Logger.getLogger(BlockingRequester.class.getName());

    /**
     * One minute.
     */
    public static final long DEFAULT_WAIT_TIME = 60000L;

    private final PeerAgentController controller;

    private final RemotePeer remotePeer;

    private final Q request;

    private long waitTime = DEFAULT_WAIT_TIME;

    private IMessage response;

    public BlockingRequester(PeerAgentController controller, RemotePeer remotePeer, Q request) {
        this.controller = controller;
        this.remotePeer = remotePeer;
        this.request = request;
    }

    /**
     * Sends straight on the remote peer's session.
     */
    public BlockingRequester(RemotePeer remotePeer, Q request) {
        this(null, remotePeer, request);
    }

    /**
     * @param waitTime milliseconds to wait for the answer
     */
    public BlockingRequester<Q, R> setWaitTime(long waitTime) {
        this.waitTime = waitTime;
        return this;
    }

    /**
     * @return the answer, or null when the request could not be sent or no answer came within the
     *         wait time
     */
    @SuppressWarnings("unchecked")
    public R sendAndBlock() {
        synchronized (this) {
            response = null;
        }
        if (!send()) {
            log.info("Unable to send " + request + " to " + remotePeer);
            return null;
        }
        final long end = System.currentTimeMillis() + waitTime;
        synchronized (this) {
            try {
                long left = waitTime;
                while (response == null && left > 0) {
                    wait(left);
                    left = end - System.currentTimeMillis();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (response == null) {
                log.info("No answer to " + request + " within " + waitTime + "ms");
            }
            return (R) response;
        }
    }

    private boolean send() {
        if (controller != null) {
            return controller.sendRequest(remotePeer, request, this);
        }
        try {
            remotePeer.sendRequest(request, this);
            return true;
        } catch (PeerException e) {
            log.info("Unable to send " + request + " to " + remotePeer + ", " + e);
            return false;
        }
    }

    /**
     * The answer to the request.
     */
    public synchronized void receiveMessage(IMessage message) {
        response = message;
        notifyAll();
    }
}
