/*
 * Tests ProxyAutoConfigConnection against fake HTTP proxies on loopback. Each test writes a PAC
 * file whose FindProxyForURL returns a fixed string, builds the connection with a started Factory
 * and a handler that queues every connected IConnection, and calls connect(). In the first case a
 * proxy that answers 200 tunnels the data. In the second a proxy that refuses and a closed port
 * lead to a direct connection. In the third, close() right after connect() makes the worker drop
 * the proxy attempt it had begun. serveProxy plays the proxy on another thread and returns what it
 * read.
 */
package com.renrilin.messaging.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.renrilin.messaging.Location;
import com.renrilin.messaging.nio.HttpProxyConnection;
import com.renrilin.messaging.proxy.pac.ProxyAutoConfig;
import com.renrilin.nio.DataBuffer;
import com.renrilin.nio.DataBufferList;
import com.renrilin.nio.net.Factory;
import com.renrilin.nio.net.IConnection;
import com.renrilin.nio.net.IConnectionHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProxyAutoConfigConnectionTest {

    @TempDir
    Path dir;

    /**
     * Each test instance gets its own Factory, started and stopped around every test.
     */
    private final Factory factory = new Factory("pac-test");

    /**
     * Filled by the handler; an HttpProxyConnection here means the tunnel was used.
     */
    private final BlockingQueue<IConnection> connected = new LinkedBlockingQueue<IConnection>();

    private final IConnectionHandler handler = new IConnectionHandler() {
        public void connected(IConnection connection) {
            connected.add(connection);
        }

        public void closed(IConnection connection) {
        }
    };

    @BeforeEach
    void start() {
        factory.start();
    }

    @AfterEach
    void stop() {
        factory.stop();
    }

    @Test
    void connectsThroughProxyThatAnswersConnect() throws Exception {
        try (ServerSocket proxy = new ServerSocket(0, 1, loopback())) {
            // answers 200, then returns the request line and the first 4 bytes sent through the tunnel
            CompletableFuture<String> seen = CompletableFuture.supplyAsync(() -> serveProxy(proxy, "HTTP/1.1 200 Connection established", 4));
            ProxyAutoConfigConnection c = connect("PROXY 127.0.0.1:" + proxy.getLocalPort(), new Location("127.0.0.1", 4242));

            // When the tunnel succeeds, the handler receives the proxy connection object itself.
            IConnection up = connected.poll(5, TimeUnit.SECONDS);
            assertTrue(up instanceof HttpProxyConnection);
            awaitConnected(c);
            c.write(new DataBufferList(new DataBuffer[] { new DataBuffer(ByteBuffer.wrap("ping".getBytes(StandardCharsets.US_ASCII))) }, false));
            // The proxy saw a CONNECT to the target's host and port, then the tunnel carried
            // "ping" unchanged.
            assertEquals("CONNECT 127.0.0.1:4242 HTTP/1.1|ping", seen.get(5, TimeUnit.SECONDS));
        }
    }

    @Test
    void connectsDirectlyWhenNoProxyAnswers() throws Exception {
        // Binding and then releasing a port leaves it closed, so the second PAC entry cannot
        // connect.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0, 1, loopback())) {
            closedPort = s.getLocalPort();
        }
        try (ServerSocket refusing = new ServerSocket(0, 1, loopback()); ServerSocket target = new ServerSocket(0, 1, loopback())) {
            CompletableFuture<String> refused = CompletableFuture.supplyAsync(() -> serveProxy(refusing, "HTTP/1.1 403 Forbidden", 0));
            // Neither entry yields a tunnel, and the connection then goes straight to the target.
            ProxyAutoConfigConnection c = connect("PROXY 127.0.0.1:" + refusing.getLocalPort() + "; PROXY 127.0.0.1:" + closedPort,
                new Location("127.0.0.1", target.getLocalPort()));

            target.setSoTimeout(5000);
            // A successful accept shows that the direct connection reached the target; the 5 s
            // timeout turns a missing fallback into a failure.
            try (Socket accepted = target.accept()) {
                IConnection up = connected.poll(5, TimeUnit.SECONDS);
                assertFalse(up instanceof HttpProxyConnection);
                awaitConnected(c);
                // The refusing proxy still received a CONNECT for the target, and with 0 tunnel
                // bytes nothing follows the bar.
                assertEquals("CONNECT 127.0.0.1:" + target.getLocalPort() + " HTTP/1.1|", refused.get(5, TimeUnit.SECONDS));
                assertNull(connected.poll(), "the refused tunnel must not reach the handler");
            }
        }
    }

    @Test
    void closedRightAfterConnectClosesTheProxyAttemptToo() throws Exception {
        try (ServerSocket proxy = new ServerSocket(0, 1, loopback())) {
            ProxyAutoConfigConnection c = connect("PROXY 127.0.0.1:" + proxy.getLocalPort(), new Location("127.0.0.1", 4242));
            // State 0 means the worker has not yet set the connection it delegates to.
            assertEquals(0, c.getState());
            c.close();
            // The worker may already have started the proxy attempt, so it is still accepted after
            // close(); accept waits up to 5 s.
            proxy.setSoTimeout(5000);
            try (Socket s = proxy.accept()) {
                s.setSoTimeout(5000);
                // the worker closes the attempt it made after close(): the stream ends (else a timeout), after at most its CONNECT
                s.getInputStream().readAllBytes();
            }
        }
    }

    /**
     * The PAC script ignores url and host and always returns pacResult.
     */
    private ProxyAutoConfigConnection connect(String pacResult, Location target) throws Exception {
        Path pac = dir.resolve("proxy.pac");
        Files.writeString(pac, "function FindProxyForURL(url, host) { return '" + pacResult + "'; }");
        ProxyAutoConfigConnection c = new ProxyAutoConfigConnection(target, handler, factory, new ProxyAutoConfig(pac.toFile()));
        c.connect();
        return c;
    }

    private static InetAddress loopback() throws Exception {
        return InetAddress.getByName("127.0.0.1");
    }

    /**
     * connect() returns before the worker has set the connection it delegates to: the state reads 0 until then.
     */
    private static void awaitConnected(ProxyAutoConfigConnection c) throws InterruptedException {
        // Checks up to 100 times, 50 ms apart, about five seconds in all.
        for (int i = 0; i < 100; i++) {
            if (c.getState() != 0) {
                return;
            }
            Thread.sleep(50);
        }
        fail("not connected");
    }

    /**
     * Reads the request line and skips header lines up to the blank one, then sends statusLine
     * with an empty header block and reads tunnelBytes characters. Errors come back as text, so
     * the caller's assertEquals shows them.
     */
    private static String serveProxy(ServerSocket proxy, String statusLine, int tunnelBytes) {
        try (Socket s = proxy.accept()) {
            s.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
            String requestLine = in.readLine();
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                // skip headers
            }
            s.getOutputStream().write((statusLine + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            char[] data = new char[tunnelBytes];
            // read may return fewer characters than asked, so the loop adds each count until all
            // have arrived; with US-ASCII, characters and bytes are one to one.
            for (int n = 0; n < tunnelBytes; n += in.read(data, n, tunnelBytes - n)) {
                // fill
            }
            return requestLine + "|" + new String(data);
        } catch (Exception e) {
            return e.toString();
        }
    }
}
