/*
 * Runs the real service in its own process through ServiceFixture. The first test waits for its
 * startup lines, reads its history and app logs, and launches a second copy that must exit on the
 * taken port. It then stops the first copy through the UI and checks that the model file is
 * written again. The second test launches with command=stop and checks the process exits 0 after
 * cleanup, before its UI ever listens.
 */
package com.ixlatra.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Start and stop: the service starts from the shipped conf in its own working folder, listens on
 * its UI and peer ports, writes its logs, refuses a second service on the same ports, and stops on
 * the typed stop command and on the UI's StopServiceMessage, saving its model.
 */
class CPServiceTest {

    @TempDir
    File tmp;

    @Test
    void startsListensLogsRefusesASecondAndStopsOnTheUiStop() throws Exception {
        try (ServiceFixture f = ServiceFixture.start(tmp)) {
            f.waitForLog("Backup LISTENING on " + f.guid() + "@127.0.0.1:" + f.peerPort);
            // A plain TCP connect shows the peer port really accepts connections, beyond the log
            // line saying so.
            new Socket("127.0.0.1", f.peerPort).close();
            // The inner wait returns where "Service started." sits, so the outer wait only accepts
            // a "WRITE app.log" logged after that point.
            f.waitForLog("WRITE app.log", f.waitForLog("Service started.")); // app.log again, whole
            assertTrue(ServiceFixture.read(f.file("log/history.log.0")).contains("Backup service started"));
            final String appLog = ServiceFixture.read(f.file("log/app.log"));
            for (String part : new String[] { "CPGUID", "LICENSE", "OUTBOUND BACKUP", "DESTINATIONS", "INBOUND BACKUP", "CONFIG FILE",
                "<servicePort>" + f.uiPort + "</servicePort>" }) {
                assertTrue(appLog.contains(part), part);
            }

            final Process second = f.launch();
            assertTrue(second.waitFor(ServiceFixture.TIMEOUT_SECONDS, TimeUnit.SECONDS));
            assertTrue(ServiceFixture.read(f.out(2)).contains("CPService is already running on 127.0.0.1:" + f.uiPort));
            assertTrue(f.process.isAlive());

            final File model = f.file("conf/service.model");
            // Deleting the model first makes a non-empty file afterwards prove that stopping wrote
            // it.
            assertTrue(model.delete());
            // split with limit -1 keeps trailing empty parts, so the count is one more than the
            // number of stop lines: two earlier stops give 3, and one more stop must make it 4.
            final int stops = ServiceFixture.read(f.file("log/history.log.0")).split("Backup service stopped", -1).length;
            assertEquals(0, f.stop());
            assertTrue(model.length() > 0, "the model is saved on stop");
            assertEquals(stops + 1, ServiceFixture.read(f.file("log/history.log.0")).split("Backup service stopped", -1).length);
        }
    }

    @Test
    void typedStopEndsTheServiceAndSavesItsModel() throws Exception {
        try (ServiceFixture f = ServiceFixture.create(tmp)) {
            f.process = f.launch("command=stop");
            assertTrue(f.process.waitFor(ServiceFixture.TIMEOUT_SECONDS, TimeUnit.SECONDS));
            assertEquals(0, f.process.exitValue());
            assertTrue(f.log().contains("Exiting via service command"));
            assertTrue(f.file("conf/service.model").length() > 0);
            assertTrue(ServiceFixture.read(f.out(1)).contains("CPService.cleanup: Service stopped"), "cleaned up, model saved");
            assertFalse(f.log().contains("Interface LISTENING"), "stopped before the UI started");
        }
    }
}
