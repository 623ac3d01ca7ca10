package com.ixlatra.stub.authority;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.Computer;
import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.PublicKey;
import com.ixlatra.common.cpc.message.CPCAuthRulesRequestMessage;
import com.ixlatra.common.cpc.message.CPCAuthRulesResponseMessage;
import com.ixlatra.common.cpc.message.CPCLoginMessage;
import com.ixlatra.common.cpc.message.CPCLoginResponseMessage;
import com.ixlatra.common.cpc.message.ICPCSourceMessage;
import com.renrilin.crypto.StringHasher;
import com.renrilin.event.IEvent;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.messaging.nio.MessageProviderOptions;
import com.renrilin.peer.IPeerAgent;
import com.renrilin.peer.Peer;
import com.renrilin.peer.PeerFactory;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.event.JoinEvent;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class AuthorityStandInTest {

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

    static CPCLoginMessage login(boolean register, String passwordHash) {
        final PrivateKey key = new PrivateKey();
        return new CPCLoginMessage("ann", passwordHash, 1001, "CPD", register, "Ann", "Lee", null, "box", "127.0.0.1", 4243, false, key,
                PublicKey.create(key, "secret1"), key.getChecksum());
    }

    @Test
    void registersAUserAndRefusesAWrongPassword() throws Exception {
        final int port = freePort();
        final AuthorityStandIn authority = new AuthorityStandIn(port);
        final BlockingQueue<IMessage> answers = new LinkedBlockingQueue<IMessage>();
        final BlockingQueue<IEvent> joins = new LinkedBlockingQueue<IEvent>();
        try {
            authority.start();
            final Peer client = PeerFactory.getInstance().createPeer(new MessageProvider(new MessageProviderOptions()),
                    new PeerLocation(1001, new Location("127.0.0.1", freePort())));
            client.addAgent(new IPeerAgent() {
                public void startUp(Session session) {
                    session.setMessageReceiver(answers::add, ICPCSourceMessage.class);
                }

                public void tearDown(Session session) {
                }
            });
            client.addListener(joins::add, JoinEvent.class);
            final RemotePeer cpc = client.getPeerGroup().connectPeer(new PeerLocation(42, new Location("127.0.0.1", port)), null);
            take(joins);

            // a new user hashes with a salt of its own, registers and gets the free licence only
            cpc.sendRequest(new CPCAuthRulesRequestMessage(false, "ann", null));
            assertNull(((CPCAuthRulesResponseMessage) take(answers)).getRules().getSalt());
            cpc.sendRequest(login(true, StringHasher.C42.hash("secret1")));
            final CPCLoginResponseMessage registered = (CPCLoginResponseMessage) take(answers);
            assertTrue(registered.isSuccess());
            assertTrue(registered.getLicense().isAuthorized("admin.backup.any"));
            assertFalse(registered.getLicense().isAuthorized("admin.backup.hosted"));
            final Computer self = registered.getSocial().getComputers().get(0);
            final Computer authorityComputer = registered.getSocial().getComputers().get(1);
            assertTrue(self.isSelf() && self.getGuid() == 1001 && self.getUserId() == registered.getUserId());
            assertTrue(authorityComputer.isCpc() && authorityComputer.isHost());
            assertEquals("127.0.0.1:" + port, authorityComputer.getFullAddress());

            // signing in, the client hashes with the salt handed out: a wrong password is refused
            cpc.sendRequest(new CPCAuthRulesRequestMessage(true, "ann", null));
            final byte[] salt = ((CPCAuthRulesResponseMessage) take(answers)).getRules().getSalt();
            cpc.sendRequest(login(false, StringHasher.C42.hash("wrong12", salt)));
            assertEquals(Set.of(1013), ((CPCLoginResponseMessage) take(answers)).errorSet());
            cpc.sendRequest(login(false, StringHasher.C42.hash("secret1", salt)));
            assertTrue(((CPCLoginResponseMessage) take(answers)).isSuccess());
        } finally {
            authority.stop();
            PeerFactory.getInstance().stop();
        }
    }
}
