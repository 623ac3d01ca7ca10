/*
 * Parses a peer configuration from XML, checks defaults and the derived authority location, counts
 * change events from one setting, then writes the configuration out and reads it into a new
 * instance to check that the text and the changed values survive the round trip unchanged.
 */
package com.ixlatra.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.AuthorityLocation;
import com.renrilin.event.Listener;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class ServicePeerConfigTest {

    @Test
    void readsChangesWritesAndReadsAgain() {
        ServicePeerConfig config = new ServicePeerConfig();
        // The username and password are written as placeholders, and a registrationKey attribute
        // is present. The assertions below expect the port taken from the address, no username,
        // and the missing-parameter, deferred-password and auto-register flags all raised.
        config.fromXml("<ServicePeerConfig><maxConnectAttempts>5</maxConnectAttempts><inboundWorkers>many</inboundWorkers><listenForBackup>maybe</listenForBackup>"
                + "<authority address='auth.example:4282' username='${username}' password='${deferred}' registrationKey='K'/>"
                + "<centralConfig><websiteHost>www.example</websiteHost></centralConfig></ServicePeerConfig>");
        assertEquals(5, config.maxConnectAttempts.getValue());
        assertEquals(4, config.inboundWorkers.getValue()); // an unreadable value keeps the default
        // upgradeDelay does not appear in the XML, so this checks its built-in default of 15000.
        assertEquals(15000L, config.upgradeDelay.getValue());
        assertTrue(config.listenForBackup.getValue()); // so does an unreadable boolean
        assertEquals("www.example", config.centralConfig.websiteHost.getValue());
        AuthorityLocation auth = config.authority.getValue();
        assertEquals(4282, auth.getPort());
        assertTrue(auth.isMissingParam() && auth.isPasswordDeferred() && auth.isAutoRegister());
        assertNull(auth.getUsername());

        AtomicInteger heard = new AtomicInteger();
        // The Listener wraps a plain object whose handleEvent takes the same event class that is
        // passed as the second argument. The counter only rises for events delivered there.
        config.listenForBackup.addListener(new Listener(new Object() {
            public void handleEvent(ServicePeerConfig.Events.ListenForBackupModifiedEvent event) {
                heard.incrementAndGet();
            }
        }), ServicePeerConfig.Events.ListenForBackupModifiedEvent.class);
        // Setting true again, the value it already holds, fires nothing. Only the change to false
        // fires, so the count goes from 0 to 1.
        config.listenForBackup.setValue(true);
        assertEquals(0, heard.get());
        config.listenForBackup.setValue(false);
        assertEquals(1, heard.get());
        // Fills in the username that the placeholder left null. The round trip below checks that
        // the name is kept.
        assertTrue(auth.useMachineUsername("bob"));
        config.lastKnownVersion.setValue(1234L);

        String xml = config.toXmlString();
        assertFalse(xml.contains("upgradePath")); // ignored while at its default
        ServicePeerConfig again = new ServicePeerConfig();
        again.fromXml(xml);
        // Re-serialising the re-read instance must give identical text, so every written field
        // reads back exactly.
        assertEquals(xml, again.toXmlString());
        assertFalse(again.listenForBackup.getValue());
        assertEquals(1234L, again.lastKnownVersion.getValue());
        assertEquals("bob", again.authority.getValue().getUsername());
        assertEquals(5, again.maxConnectAttempts.getValue());
    }
}
