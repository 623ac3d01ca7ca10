/*
 * Runs two MessageProvider instances over loopback TCP with security on and sends a Ping request
 * from the client. It checks that the server's Pong reaches the target given with the request,
 * that each side learned the other's message class, that the security provider's cipher text hides
 * and guards the body, and that closing one session ends both. A second test writes a raw frame
 * header announcing more than 25 MiB and expects the server to drop the connection. Listeners pass
 * sessions and messages to the test thread through blocking queues, read with a ten-second limit.
 */
package com.renrilin.messaging.nio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageReceiver;
import com.renrilin.messaging.IMessageReceiverProxyTarget;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.messaging.security.ISecurityProvider;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class MessageProviderTest {

    /**
     * As an IRequestMessage it gets a request id, which the reply carries back, as checked below.
     */
    public static class Ping extends Message implements IRequestMessage {
        String text;

        public Ping() {
        }

        Ping(String text) {
            this.text = text;
        }
    }

    /**
     * As an ISecureMessage its body goes through the security provider, which the probe below
     * exercises.
     */
    public static class Pong extends Message implements ISecureMessage {
        String text;

        public Pong() {
        }

        Pong(String text) {
            this.text = text;
        }
    }

    /**
     * Passed to sendRequest; the reply reaches its receiveMessage(Pong) through the client's
     * MessageReceiverProxy.
     */
    static class Target implements IMessageReceiverProxyTarget {
        final BlockingQueue<Pong> pongs = new LinkedBlockingQueue<Pong>();

        public void receiveMessage(Pong pong) {
            pongs.add(pong);
        }
    }

    /**
     * Queues sessions when they become ready and when they end, and installs either the given
     * receiver or one that queues every message.
     */
    static class Listener implements ISessionListener {
        final BlockingQueue<Session> ready = new LinkedBlockingQueue<Session>();
        final BlockingQueue<Session> ended = new LinkedBlockingQueue<Session>();
        final BlockingQueue<IMessage> received = new LinkedBlockingQueue<IMessage>();
        final IMessageReceiver receiver;
        final Class<?> type;

        Listener(IMessageReceiver receiver, Class<?> type) {
            // A null receiver means collect everything, as the raw-frame test does.
            this.receiver = receiver != null ? receiver : received::add;
            this.type = type;
        }

        public void sessionCreated(Session session) {
            session.setMessageReceiver(receiver, type);
        }

        public void sessionReady(Session session) {
            ready.add(session);
        }

        public void sessionEnded(Session session) {
            ended.add(session);
        }
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /**
     * Each provider is started here and must be stopped by the caller, as the finally blocks do.
     */
    static MessageProvider provider(boolean secure) {
        final MessageProviderOptions options = new MessageProviderOptions();
        options.name = "test";
        options.securityEnabled = secure;
        final MessageProvider provider = new MessageProvider(options);
        provider.start();
        return provider;
    }

    static <T> T take(BlockingQueue<T> queue) throws InterruptedException {
        // The ten-second bound makes a lost event fail the test instead of hanging it.
        final T item = queue.poll(10, TimeUnit.SECONDS);
        assertNotNull(item, "timed out");
        return item;
    }

    @Test
    void secureRequestAndResponseThenClose() throws Exception {
        final MessageProvider server = provider(true);
        final MessageProvider client = provider(true);
        try {
            // The server answers each Ping with a Pong holding its text plus "!". The checked
            // MessageException is wrapped because the receiver lambda cannot throw it.
            final Listener serverListener = new Listener(m -> {
                try {
                    ((Ping) m).reply(new Pong(((Ping) m).text + "!"));
                } catch (MessageException e) {
                    throw new IllegalStateException(e);
                }
            }, Ping.class);
            // The client gets Pongs through a proxy that hands each one to the target of its
            // request.
            final Listener clientListener = new Listener(new MessageReceiverProxy(), Pong.class);
            final Location location = new Location("127.0.0.1", freePort());
            server.openLocalSession(serverListener, location);
            client.openRemoteSession(clientListener, location);
            // Both ends must be ready before anything is sent.
            final Session clientSession = take(clientListener.ready);
            final Session serverSession = take(serverListener.ready);

            // the response goes to the target the request was sent with
            final Ping ping = new Ping("hello");
            final Target target = new Target();
            // "context" is stored with the request and looked up again by the reply's request id.
            clientSession.sendRequest(ping, target, "context");
            final Pong pong = take(target.pongs);
            assertEquals("hello!", pong.text);
            // The reply carries the request's id.
            assertEquals(ping.getRequestId(), pong.getRequestId());
            assertEquals("context", clientSession.getMessageContext(pong.getRequestId()).getContext());
            // the server learned Ping from its ClassMessage; Pong's class went the other way
            assertTrue(serverSession.getMessageFactory().newInstance((short) ping.getRemoteId()) instanceof Ping);
            assertTrue(clientSession.getMessageFactory().hasType(pong.getRemoteId()));

            // a secure body is cipher text that only the other end's key opens
            final Pong probe = new Pong("secret text");
            probe.setSession(serverSession);
            final ISecurityProvider serverSecurity = server.getSecurityProvider();
            final byte[] wire = serverSecurity.encrypt(probe);
            // ISO-8859-1 maps each byte to exactly one char, so searching the string searches the
            // raw bytes.
            assertFalse(new String(wire, StandardCharsets.ISO_8859_1).contains("secret text"));
            assertArrayEquals(probe.toBytes(), client.getSecurityProvider().decrypt(clientSession, wire));
            // and a body changed on the way is refused, not read
            wire[1] ^= 1;
            assertThrows(GeneralSecurityException.class, () -> client.getSecurityProvider().decrypt(clientSession, wire));

            // Closing the client end must reach the server as well.
            clientSession.close();
            assertEquals(clientSession, take(clientListener.ended));
            assertEquals(serverSession, take(serverListener.ended));
            assertTrue(serverSession.isClosed());
        } finally {
            client.stop();
            server.stop();
        }
    }

    @Test
    void oversizedFrameClosesConnection() throws Exception {
        final MessageProvider server = provider(false);
        try {
            final Listener listener = new Listener(null, Message.class);
            final int port = freePort();
            server.openLocalSession(listener, new Location("127.0.0.1", port));
            try (Socket socket = new Socket("127.0.0.1", port)) {
                // The read timeout stops a server that never closes from hanging the test for
                // good.
                socket.setSoTimeout(10000);
                take(listener.ready);
                final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                // The header is a 2-byte value and then a 4-byte length: 25 * 1024 * 1024 + 1 =
                // 26214401, one byte over 25 MiB. It is refused before any body is sent.
                out.writeShort(1);
                out.writeInt(25 * 1024 * 1024 + 1);
                out.flush();
                // The server ends the session and closes the socket, so the client's read sees end
                // of stream (-1) rather than a timeout.
                take(listener.ended);
                assertEquals(-1, socket.getInputStream().read());
            }
        } finally {
            server.stop();
        }
    }
}
