/*
 * Starts two peers on free loopback ports through PeerFactory, each wrapped in a Node that queues
 * its PeerEvents and the Hello messages it receives. One connection from A to B is then driven
 * through a guid mismatch, a join on both sides, a message exchange and a disconnect with its
 * back-off. It continues with a forced retry that fails and a forced retry that succeeds after B
 * restarts on the same port. Events are taken one at a time from each node's queue, so the
 * assertions follow the order in which the peers report them. PeerFactory is stopped in finally,
 * whatever the outcome.
 */
package com.renrilin.peer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.event.IEvent;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.messaging.nio.MessageProviderOptions;
import com.renrilin.peer.event.ConnectAttemptCycleFailedEvent;
import com.renrilin.peer.event.DisconnectedEvent;
import com.renrilin.peer.event.JoinEvent;
import com.renrilin.peer.event.PeerEvent;
import com.renrilin.peer.message.PeerMessage;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class PeerTest {

    public static class Hello extends PeerMessage {
        private static final long serialVersionUID = 3262332484015059637L;

        String text;

        public Hello() {
        }

        Hello(String text) {
            this.text = text;
        }
    }

    /**
     * A peer on 127.0.0.1 that records its events and the Hello messages it receives.
     */
    static final class Node implements IPeerAgent {
        final BlockingQueue<IEvent> events = new LinkedBlockingQueue<IEvent>();
        final BlockingQueue<Hello> hellos = new LinkedBlockingQueue<Hello>();
        final Peer peer;

        Node(long guid, int port) throws Exception {
            final MessageProviderOptions options = new MessageProviderOptions();
            options.name = "peer" + guid;
            peer = PeerFactory.getInstance().createPeer(new MessageProvider(options), location(guid, port));
            peer.addAgent(this);
            // Only PeerEvent subclasses reach the events queue.
            peer.addListener(events::add, PeerEvent.class);
            // The peer listens only after the agent and the listener are added, so the first
            // session already sees both.
            peer.listen();
        }

        public void startUp(Session session) {
            // The receiver is registered only for Hello, which is what makes this cast hold.
            session.setMessageReceiver(m -> hellos.add((Hello) m), Hello.class);
        }

        public void tearDown(Session session) {
        }

        <T extends PeerEvent> T next(Class<T> type, long targetGuid) throws InterruptedException {
            // next takes one event, fails unless it has the expected type and names the expected
            // remote guid, and returns it typed.
            final IEvent event = take(events);
            assertTrue(type.isInstance(event), "expected " + type.getSimpleName() + ", got " + event);
            assertEquals(targetGuid, ((PeerEvent) event).getTargetPeer().getGuid());
            return type.cast(event);
        }
    }

    static PeerLocation location(long guid, int port) {
        return new PeerLocation(guid, new Location("127.0.0.1", port));
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    static <T> T take(BlockingQueue<T> queue) throws InterruptedException {
        final T item = queue.poll(10, TimeUnit.SECONDS);
        assertNotNull(item, "timed out");
        return item;
    }

    @Test
    void peersIdentifyJoinTalkAndRetry() throws Exception {
        // The port is kept because B is later replaced by b2 on the same port.
        final int portB = freePort();
        final Node a = new Node(1001, freePort());
        final Node b = new Node(2002, portB);
        try {
            // B is not the guid A expects there: B closes the session, neither side joins
            final RemotePeer wrong = a.peer.getPeerGroup().connectPeer(location(3003, portB), null);
            a.next(ConnectAttemptCycleFailedEvent.class, 3003);
            assertFalse(wrong.isConnected());
            // The mismatch yields only the failed-cycle event on A; neither queue holds a
            // JoinEvent.
            assertTrue(a.events.isEmpty() && b.events.isEmpty());
            // The 3003 entry is dropped from A's group before the real connection to the same port
            // is made.
            a.peer.getPeerGroup().removeAndDisconnectPeer(3003);

            // both sides identify the other by guid and join
            final RemotePeer toB = a.peer.getPeerGroup().connectPeer(location(2002, portB), null);
            a.next(JoinEvent.class, 2002);
            // B's JoinEvent names A as its target and B's own peer as its source.
            assertSame(b.peer, b.next(JoinEvent.class, 1001).getSourcePeer());
            assertTrue(toB.isConnected());

            toB.sendMessage(new Hello("ping"));
            final Hello ping = take(b.hellos);
            assertEquals("ping", ping.text);
            // The received message reports the guid of the peer that sent it.
            assertEquals(1001, ping.getRemoteGuid());
            // The reply goes back through the RemotePeer the ping arrived from, without a new
            // connectPeer.
            ping.getRemotePeer().sendMessage(new Hello("pong"));
            final Hello pong = take(a.hellos);
            assertEquals("pong", pong.text);
            assertEquals(2002, pong.getRemoteGuid());

            // B goes away: A waits the back-off of a peer that was connected (30 s) ...
            b.peer.stop();
            a.next(DisconnectedEvent.class, 2002);
            // For example, a disconnect at time t gives a next retry at t + 30000 ms.
            assertEquals(toB.getDisconnectedTime() + 30000, toB.getNextRetryTime());
            Thread.sleep(500);
            assertTrue(toB.isDisconnected());
            // Half a second into the back-off, no attempt has been made and the counter is still
            // 0.
            assertEquals(0, toB.getConnectAttempts());

            // ... a retry forced past it finds nobody: host, then traverse, then the cycle fails
            toB.connectForced();
            a.next(ConnectAttemptCycleFailedEvent.class, 2002);
            // A whole cycle, host and then traverse, counts as one attempt.
            assertEquals(1, toB.getConnectAttempts());

            // B is back; the next retry joins again
            final Node b2 = new Node(2002, portB);
            toB.connectForced();
            a.next(JoinEvent.class, 2002);
            b2.next(JoinEvent.class, 1001);
        } finally {
            PeerFactory.getInstance().stop();
        }
    }
}
