/*
 * Starts a UIServer subclass on a free loopback port and connects clients to it through a separate
 * MessageProvider. The tests check that a ping gets its matching response and that a message sent
 * with a null session reaches every connected client. They also check that a message without a
 * receiveMessage overload of its own goes to the overload for its nearest superclass. start()
 * brings up the server before the client provider, and stop() shuts them down in the reverse
 * order. Client.connect returns only after a session is ready and one ping round trip has
 * completed.
 */
package com.renrilin.messaging.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.service.ui.message.IServiceMessage;
import com.ixlatra.service.ui.message.PingRequestMessage;
import com.ixlatra.service.ui.message.PingResponseMessage;
import com.ixlatra.service.ui.message.ResumeSystemMessage;
import com.ixlatra.service.ui.message.ServiceRequestMessage;
import com.ixlatra.service.ui.message.ShutdownMessage;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.messaging.nio.MessageProviderOptions;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UIServerTest {

    /** answers pings; other requests reach the nearest overload */
    public static class Server extends UIServer {
        /**
         * Receives ServiceRequestMessage subclasses that have no overload of their own, such as
         * ResumeSystemMessage.
         */
        final BlockingQueue<Message> requests = new LinkedBlockingQueue<Message>();
        /**
         * Receives any Message that no more specific overload takes, such as ShutdownMessage.
         */
        final BlockingQueue<Message> others = new LinkedBlockingQueue<Message>();

        Server(Location location) {
            super(null, null, location);
        }

        public void receiveMessage(PingRequestMessage msg) {
            // sendResponse ties the response to the request; Client.connect checks that the text
            // and the request id both come back.
            sendResponse(msg, new PingResponseMessage(msg.getMessage()));
        }

        public void receiveMessage(ServiceRequestMessage msg) {
            requests.add(msg);
        }

        @Override
        public void receiveMessage(Message msg) {
            others.add(msg);
        }
    }

    static class Client implements ISessionListener {
        final BlockingQueue<Session> ready = new LinkedBlockingQueue<Session>();
        final BlockingQueue<IMessage> received = new LinkedBlockingQueue<IMessage>();

        public void sessionCreated(Session session) {
            // Registered when the session is created, so every Message the server sends, responses
            // and broadcasts alike, lands in received before connect reads it.
            session.setMessageReceiver(received::add, Message.class);
        }

        public void sessionReady(Session session) {
            ready.add(session);
        }

        public void sessionEnded(Session session) {
        }

        Session connect(MessageProvider provider, Location location) throws Exception {
            provider.openRemoteSession(this, location);
            final Session session = take(ready);
            // a round trip makes sure the server counts this client
            final PingRequestMessage ping = new PingRequestMessage("hello");
            session.sendRequest(ping);
            // The first message received must be the pong; any other message would fail this cast.
            final PingResponseMessage pong = (PingResponseMessage) take(received);
            assertEquals("hello", pong.getValue());
            assertEquals(ping.getRequestId(), pong.getRequestId());
            return session;
        }
    }

    private Server server;
    private MessageProvider clients;
    private Location location;

    /**
     * Waits at most 10 seconds and fails with "timed out", so a lost message cannot hang the test.
     */
    static <T> T take(BlockingQueue<T> queue) throws InterruptedException {
        final T item = queue.poll(10, TimeUnit.SECONDS);
        assertNotNull(item, "timed out");
        return item;
    }

    static Location freeLocation() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address; the socket closes on
        // return so that the server can bind that port.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return new Location("127.0.0.1", s.getLocalPort());
        }
    }

    @BeforeEach
    void start() throws Exception {
        location = freeLocation();
        server = new Server(location);
        server.start();
        final MessageProviderOptions options = new MessageProviderOptions();
        options.name = "test-ui-client";
        clients = new MessageProvider(options);
        clients.start();
    }

    @AfterEach
    void stop() {
        clients.stop();
        server.stop();
    }

    @Test
    void requestGetsItsResponseAndBroadcastReachesEveryClient() throws Exception {
        final Client one = new Client();
        final Client two = new Client();
        one.connect(clients, location);
        two.connect(clients, location);
        // Both connects have completed a ping round trip, so the server has sessions to count.
        assertTrue(server.isSession());

        // A null session sends the message to every connected client, and each of the two clients
        // must receive it.
        server.sendMessage(null, new ShutdownMessage());
        assertTrue(take(one.received) instanceof ShutdownMessage);
        assertTrue(take(two.received) instanceof ShutdownMessage);
    }

    @Test
    void messageWithoutItsOwnHandlerReachesTheNearest() throws Exception {
        final Session session = new Client().connect(clients, location);

        // ResumeSystemMessage has no overload in Server, so it arrives through the
        // ServiceRequestMessage one and is queued in requests.
        session.sendRequest(new ResumeSystemMessage());
        final Message request = take(server.requests);
        assertTrue(request instanceof ResumeSystemMessage);
        // the client's first message told its message type
        assertSame(IServiceMessage.class, request.getSession().get(UISession.Property.MESSAGE_TYPE_KEY));

        session.sendMessage(new ShutdownMessage());
        // ShutdownMessage matches neither specific overload and falls through to
        // receiveMessage(Message).
        assertTrue(take(server.others) instanceof ShutdownMessage);
    }

    /** UIController tests a new listen location this way, with a fresh provider, before it takes it */
    @Test
    void locationTestStartsTheProviderItIsHandedAndFailsOnATakenLocation() throws Exception {
        // A fresh free location binds on start and is released again on stop.
        final UIServer probe = new UIServer(new MessageProvider(), null, freeLocation());
        probe.start();
        probe.stop();
        // The server from start() still holds this location, so a second UIServer binding it must
        // fail with IOException.
        assertThrows(IOException.class, () -> new UIServer(new MessageProvider(), null, location).start());
    }
}
