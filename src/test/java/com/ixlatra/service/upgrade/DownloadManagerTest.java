/*
 * Runs a DownloadManager against a local JDK HttpServer that answers every request under /upgrade/
 * with the same bytes. The handler's callbacks go into a queue that the test waits on. A patch
 * whose checksum and length match is saved in the upgrade folder under its version number and
 * listed by getPatchVersions. A second patch with a bad checksum and length must report failure
 * and leave no file, and removeUpgrades then empties the folder.
 */
package com.ixlatra.service.upgrade;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2.PatchFile;
import com.renrilin.crypto.MD5Value;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownloadManagerTest {

    @TempDir
    File upgradeDir;

    /** Patches with no host come from the handler's host; a wrong checksum fails the download and keeps nothing. */
    @Test
    void downloadsPatchesFromTheDownloadHostAndChecksThem() throws Exception {
        final byte[] jar = "patch bytes".getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port; the host string built below reads it back, so
        // the handler names the real port.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upgrade/", exchange -> {
            exchange.sendResponseHeaders(200, jar.length);
            exchange.getResponseBody().write(jar);
            exchange.close();
        });
        server.start();
        // Each handler callback adds one word, and poll with a timeout bounds every wait, so a
        // hung download fails the test instead of blocking it.
        final BlockingQueue<String> events = new ArrayBlockingQueue<String>(4);
        final String host = "127.0.0.1:" + server.getAddress().getPort();
        final DownloadManager mgr = new DownloadManager(new DownloadManager.IDownloadHandler() {
            public String getDownloadHost() {
                return host;
            }

            public void filesDownloaded() {
                events.add("downloaded");
            }

            public void downloadFailed() {
                events.add("failed");
            }

            public void restartDownload() {
                events.add("restart");
            }
        }, upgradeDir);
        try {
            final byte[] md5 = MessageDigest.getInstance("MD5").digest(jar);
            // The path has no scheme or host, so the manager must join it to getDownloadHost; the
            // MD5 and length are taken from the served bytes, so the check passes.
            mgr.start(Arrays.asList(new PatchFile(1001L, "/upgrade/1001.jar", md5, jar.length)));
            assertEquals("downloaded", events.poll(10, TimeUnit.SECONDS));
            assertArrayEquals(jar, Files.readAllBytes(new File(upgradeDir, "1001.jar").toPath()));
            assertEquals(Arrays.asList(1001L), DownloadManager.getPatchVersions(upgradeDir));

            // This URL carries the host itself. The checksum is not the MD5 of the served bytes
            // and the length is one more than is sent, so the download must fail.
            mgr.start(Arrays.asList(new PatchFile(1002L, "http://" + host + "/upgrade/1002.jar", MD5Value.NULL.array(), jar.length + 1)));
            assertEquals("failed", events.poll(10, TimeUnit.SECONDS));
            assertFalse(new File(upgradeDir, "1002.jar").exists());

            // Patch 1002 was never kept, so 1001 is the only version left for removeUpgrades to
            // clear here.
            mgr.removeUpgrades(1000L);
            assertTrue(DownloadManager.getPatchVersions(upgradeDir).isEmpty());
        } finally {
            // In finally, so the manager and the server are both shut down even when an assertion
            // fails.
            mgr.stop();
            server.stop(0);
        }
    }
}
