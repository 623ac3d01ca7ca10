/*
 * Opens a local and a remote session on one DirectMessageProvider. It checks that a message sent
 * on either session reaches the other end's receiver before sendMessage returns. It also checks
 * that closing one side ends both, each listener seeing created, ready and ended in that order.
 */
package com.renrilin.messaging.direct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DirectMessageProviderTest {

    /**
     * A minimal message type; registering it as the receiver type lets its instances through to
     * the receiver.
     */
    static class Note extends Message {
        final String text;

        Note(String text) {
            this.text = text;
        }
    }

    /**
     * Records lifecycle events in order and keeps the session it was handed, so the test can send
     * on that end.
     */
    static class Listener implements ISessionListener {
        final List<String> events = new ArrayList<String>();
        final List<IMessage> received = new ArrayList<IMessage>();
        Session session;

        public void sessionCreated(Session s) {
            session = s;
            // The receiver is set on creation, so it is in place before the session reports ready.
            s.setMessageReceiver(received::add, Note.class);
            events.add("created");
        }

        public void sessionReady(Session s) {
            events.add("ready");
        }

        public void sessionEnded(Session s) {
            events.add("ended");
        }
    }

    @Test
    void sessionsPassMessagesBothWaysAndCloseTogether() throws Exception {
        final DirectMessageProvider provider = new DirectMessageProvider();
        final Listener local = new Listener();
        final Listener remote = new Listener();
        provider.openLocalSession(local);
        // openRemoteSession returns the same session that the remote listener was handed.
        assertSame(provider.openRemoteSession(remote), remote.session);

        final Note toLocal = new Note("to local");
        remote.session.sendMessage(toLocal);
        // Delivery is synchronous: the list is filled by the time sendMessage returns.
        assertEquals(List.of(toLocal), local.received);
        // a received message answers on the receiving end's session
        assertSame(local.session, toLocal.getSession());
        final Note back = new Note("back");
        toLocal.getSession().sendMessage(back);
        assertEquals(List.of(back), remote.received);

        // Closing only the remote session is enough for both listeners to record "ended".
        remote.session.close();
        assertEquals(List.of("created", "ready", "ended"), local.events);
        assertEquals(List.of("created", "ready", "ended"), remote.events);
    }
}
