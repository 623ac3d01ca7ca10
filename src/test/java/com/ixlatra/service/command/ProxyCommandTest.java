package com.ixlatra.service.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixlatra.service.ServiceFixture;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The typed `proxy` command in a running service, with PAC files served over HTTP on 127.0.0.1:
 * ProxyAutoConfigService fetches the PAC file at start when the proxy is on and again when its
 * settings change, `refresh` fetches even while it is off, `test` gives the proxies the local PAC
 * file names for a location.
 */
class ProxyCommandTest {

    @TempDir
    File tmp;

    static final String PAC_A = "function FindProxyForURL(url, host) { return host == 'backup.example' ? 'PROXY 127.0.0.1:3128; DIRECT' : 'DIRECT'; }";

    static final String PAC_B = "function FindProxyForURL(url, host) { return 'PROXY 127.0.0.1:8080'; }";

    @Test
    void proxyCommandsChangeTheSettingsFetchThePacFileAndTestLocations() throws Exception {
        final BlockingQueue<String> fetched = new LinkedBlockingQueue<String>();
        final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            final byte[] pac = (exchange.getRequestURI().getPath().equals("/a.pac") ? PAC_A : PAC_B).getBytes(StandardCharsets.UTF_8);
            fetched.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, pac.length);
            exchange.getResponseBody().write(pac);
            exchange.close();
        });
        http.start();
        final String base = "http://127.0.0.1:" + http.getAddress().getPort();
        try (ServiceFixture f = ServiceFixture.create(tmp)) {
            enableProxy(f, base + "/a.pac");
            f.process = f.launch();
            f.connect();
            assertEquals("/a.pac", fetched.poll(20, TimeUnit.SECONDS), "fetched at start");
            assertEquals(PAC_A, ServiceFixture.read(f.file("conf/proxy.pac")));

            int at = run(f, "proxy test backup.example:4242", "[127.0.0.1:3128]", 0);
            at = run(f, "proxy test other.example:4242", "No proxies returned.", at);

            at = run(f, "proxy url " + base + "/b.pac", "PAC URL: " + base + "/b.pac", at);
            assertEquals("/b.pac", fetched.poll(20, TimeUnit.SECONDS), "fetched again when the URL changes");
            at = run(f, "proxy info", "Last downloaded PAC URL: " + base + "/b.pac", at);

            at = run(f, "proxy disable", "Enabled: false", at);
            at = run(f, "proxy refresh", "Enabled: false", at);
            assertEquals("/b.pac", fetched.poll(20, TimeUnit.SECONDS), "refresh fetches though the proxy is off");
            at = run(f, "proxy enable", "Enabled: true", at);
            run(f, "proxy test backup.example:4242", "[127.0.0.1:8080]", at);

            f.command("proxy bogus");
            f.waitForLog("proxy USAGE ERROR: Invalid command usage, args=[bogus]");
        } finally {
            http.stop(0);
        }
    }

    /**
     * Turns the proxy on in the settings the service starts from, with this PAC file URL.
     */
    static void enableProxy(ServiceFixture f, String pacUrl) throws Exception {
        final File xml = f.file("conf/default.service.xml");
        Files.writeString(xml.toPath(), ServiceFixture.read(xml).replace("<servicePeer>",
            "<servicePeer>\n    <useProxy>true</useProxy>\n    <remotePACFileUrl>" + pacUrl + "</remotePACFileUrl>"));
    }

    /**
     * Types the command and waits for its result, holding the text, in the service log.
     */
    private static int run(ServiceFixture f, String command, String text, int from) throws Exception {
        f.command(command);
        final int result = f.waitForLog(command.split(" ")[0] + " RESULT: ", from);
        return f.waitForLog(text, result) + text.length();
    }
}
