package com.renrilin.messaging.ui;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.IMessageReceiver;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.messaging.nio.MessageProviderOptions;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listens on a location for UI clients and keeps a session per client. Each incoming message goes
 * to the receiver's public receiveMessage overload for the message's class, else for its nearest
 * superclass (or an interface of it), down to receiveMessage(Message). Without a receiver of its
 * own, the server (or its subclass) is the receiver.
 * <p>
 * The first message of a session sets the session's MESSAGE_TYPE_KEY: the first interface of the
 * message's class (then of its superclasses) that is a message type of the application, that is
 * one extending IMessage from outside this messaging framework.
 */
public class UIServer {

    private static final Logger log = Logger.getLogger(UIServer.class.getName());

    private static final String FRAMEWORK_PACKAGE = IMessage.class.getPackage().getName() + ".";

    /** started and stopped with this server, whether given or made here */
    private final IMessageProvider messageProvider;

    private final ILocation location;

    private final IMessageReceiver receiver;

    private final List<Session> sessions = new CopyOnWriteArrayList<Session>();

    private final ISessionListener listener = new ISessionListener() {

        public void sessionCreated(Session session) {
            inboundSessionCreated(session);
        }

        public void sessionReady(Session session) {
            sessions.add(session);
        }

        public void sessionEnded(Session session) {
            UIServer.this.sessionEnded(session);
        }
    };

    /**
     * @param messageProvider the provider to listen with (started and stopped with this server), or
     *            null to make one
     * @param receiver takes the clients' messages; null for this server itself
     */
    public UIServer(IMessageProvider messageProvider, IServerReceiver receiver, ILocation location) {
        if (messageProvider == null) {
            final MessageProviderOptions options = new MessageProviderOptions();
            options.name = "UI";
            messageProvider = new MessageProvider(options);
        }
        this.messageProvider = messageProvider;
        this.location = location;
        final MessageReceiverProxy proxy = new MessageReceiverProxy(receiver != null ? receiver : this);
        this.receiver = new IMessageReceiver() {

            public void receiveMessage(IMessage message) {
                final Session session = message.getSession();
                if (session != null && session.get(UISession.Property.MESSAGE_TYPE_KEY) == null) {
                    final Class<?> type = getMessageType(message.getClass());
                    if (type != null) {
                        session.put(UISession.Property.MESSAGE_TYPE_KEY, type);
                    }
                }
                proxy.receiveMessage(message);
            }
        };
    }

    private static Class<?> getMessageType(Class<?> messageClass) {
        for (Class<?> c = messageClass; c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                if (IMessage.class.isAssignableFrom(i) && !i.getName().startsWith(FRAMEWORK_PACKAGE)) {
                    return i;
                }
            }
        }
        return null;
    }

    /**
     * Starts the provider and listens; throws if the location cannot be bound.
     */
    public void start() throws IOException {
        messageProvider.start();
        try {
            messageProvider.openLocalSession(listener, location);
        } catch (IOException e) {
            messageProvider.stop();
            throw e;
        }
    }

    /**
     * Stops listening, closes the UI sessions and stops the provider.
     */
    public void stop() {
        messageProvider.closeLocal(location);
        for (Session session : sessions) {
            session.close();
        }
        messageProvider.stop();
    }

    public ILocation getLocation() {
        return location;
    }

    /**
     * A UI client connected; its messages now go to the receiver.
     */
    protected void inboundSessionCreated(Session session) {
        session.setMessageReceiver(receiver, Message.class);
    }

    protected void sessionEnded(Session session) {
        sessions.remove(session);
        log.fine("UI session ended, normally=" + Boolean.TRUE.equals(session.get(UISession.Property.DISCONNECT_NORMALLY)) + ", " + session);
    }

    /**
     * The fallback for messages the receiver has no better overload for.
     */
    public void receiveMessage(Message message) {
        log.warning("UIServer: unhandled message=" + message);
    }

    /**
     * @return true if any UI client is connected
     */
    public boolean isSession() {
        return !sessions.isEmpty();
    }

    /**
     * @return true if a connected client named itself with this application code
     */
    public boolean isConnected(String appCode) {
        for (Session session : sessions) {
            if (appCode.equals(session.get(UISession.Property.APP_CODE))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the message to every UI client.
     */
    public void sendBroadcast(IMessage message) {
        for (Session session : sessions) {
            try {
                session.sendMessage(message);
            } catch (MessageException e) {
                log.log(Level.FINE, "Broadcast not sent to " + session + ", " + message, e);
            }
        }
    }

    /**
     * Sends the message to the UI client of that session id, if it is still connected (an answer
     * that arrives after the request's handler has returned, e.g. from the authority).
     */
    public void sendMessage(long sessionId, IMessage message) {
        for (Session session : sessions) {
            if (session.getSessionId() == sessionId) {
                try {
                    session.sendMessage(message);
                } catch (MessageException e) {
                    log.log(Level.FINE, "Message not sent to " + session + ", " + message, e);
                }
                return;
            }
        }
        log.fine("UI session " + sessionId + " gone, message dropped: " + message);
    }

    /**
     * Answers the request on its session; with no request, sends the message to every UI client.
     */
    public void sendMessage(IMessage request, IMessage message) {
        if (request == null) {
            sendBroadcast(message);
        } else {
            sendResponse(request, message);
        }
    }

    /**
     * Sends the response on the request's session, carrying the request's id.
     */
    public void sendResponse(IMessage request, IMessage response) {
        final Session session = request.getSession();
        if (session == null || session.isClosed()) {
            log.fine("UI session gone, response dropped: " + response);
            return;
        }
        try {
            if (request instanceof Message) {
                ((Message) request).reply(response);
            } else {
                session.sendMessage(response);
            }
        } catch (MessageException e) {
            log.log(Level.FINE, "Response not sent to " + session + ", " + response, e);
        }
    }
}
