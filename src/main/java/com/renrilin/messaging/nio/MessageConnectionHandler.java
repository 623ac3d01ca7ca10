/*
 * connected builds and configures the session fully before any listener call. It copies in the
 * shared data, sets the socket's local and remote locations, picks buffer sizes by site-locality,
 * and attaches the queue and session to the connection. Only then does it report created and
 * ready. closed closes the session and reports it ended.
 */
package com.renrilin.messaging.nio;

import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.security.ISecurityProvider;
import com.renrilin.nio.net.IConnection;
import com.renrilin.nio.net.IConnectionHandler;

import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.Map;

/**
 * Makes a session for each MessageConnection that comes up and tells the listener. With a
 * security provider the session is ready once the key exchange is done, else at once.
 */
class MessageConnectionHandler implements IConnectionHandler {

    private final ISessionListener listener;

    private final MessageProvider provider;

    /**
     * Copied into every new session; null means no data is added.
     */
    private final Map<Object, Object> sessionData;

    MessageConnectionHandler(ISessionListener listener, MessageProvider provider, Map<Object, Object> sessionData) {
        this.listener = listener;
        this.provider = provider;
        this.sessionData = sessionData;
    }

    public void connected(IConnection c) throws Exception {
        final MessageConnection connection = (MessageConnection) c;
        final Session session = provider.newSession(connection, listener);
        if (sessionData != null) {
            session.putAll(sessionData);
        }
        final SocketChannel channel = connection.getContext().getChannel();
        // Without a channel the locations stay unset; they are set before the site-local check
        // below, which picks the buffer sizes.
        if (channel != null) {
            final Socket socket = channel.socket();
            session.setLocalLocation(new Location(socket.getLocalAddress().getHostAddress(), socket.getLocalPort()));
            session.setRemoteLocation(new Location(socket.getInetAddress().getHostAddress(), socket.getPort()));
        }
        final boolean siteLocal = session.isSiteLocal();
        // A site-local session uses the site-local sizes even when they are 0, which then keeps
        // the connection defaults rather than falling back to the general sizes.
        final int inbound = siteLocal ? provider.getSiteLocalInboundMessageBufferSize() : provider.getInboundMessageBufferSize();
        final int outbound = siteLocal ? provider.getSiteLocalOutboundMessageBufferSize() : provider.getOutboundMessageBufferSize();
        // 0 (not set) keeps the connection's defaults
        if (inbound > 0) {
            connection.setInboundMessageBufferSize(inbound);
        }
        if (outbound > 0) {
            connection.setSendQueueSize(outbound);
        }
        connection.setDiscardMessages(provider.isDiscardMessages());
        connection.setMessageQueue(provider.getMessageQueue());
        // The session is attached last, after the queue and limits, so the connection is set up
        // before the listener hears of it.
        connection.setSession(session);

        final ISecurityProvider security = provider.getSecurityProvider();
        if (security != null) {
            // The callback reports sessionReady when the key exchange ends; sessionCreated is sent
            // as soon as startSession returns.
            security.startSession(session, () -> listener.sessionReady(session));
            listener.sessionCreated(session);
        } else {
            listener.sessionCreated(session);
            listener.sessionReady(session);
        }
    }

    public void closed(IConnection c) {
        // A connection that closed before connected attached a session is ignored; otherwise the
        // session is closed before the listener hears it ended.
        final Session session = ((MessageConnection) c).getSession();
        if (session != null) {
            session.close();
            listener.sessionEnded(session);
        }
    }
}
