/*
 * Starts a small CONNECT proxy on a loopback socket and an HTTP server whose PAC file names it,
 * turns the proxy on in the settings the service starts from, then launches the service and signs
 * in. The proxy thread records each CONNECT request line in connects and keeps every socket in
 * sockets. The first sign-in must show one CONNECT to the authority's port. The test then closes
 * the listener and every socket, so the second sign-in has to go directly and adds no CONNECT.
 */
package com.ixlatra.service.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.service.ServiceFixture;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * With the proxy on, the service's connection to the authority goes through the proxy its PAC
 * file names (an HTTP proxy on 127.0.0.1 that answers CONNECT); with that proxy gone, directly.
 */
class ProxyConnectionTest {

    /**
     * Holds the service's folder for this test.
     */
    @TempDir
    File tmp;

    /**
     * Filled by the proxy thread and read by the test thread; poll waits up to 20 seconds for a
     * line.
     */
    private final BlockingQueue<String> connects = new LinkedBlockingQueue<String>();

    /**
     * A copy-on-write list lets the test go through the sockets while the proxy thread may still
     * add to it.
     */
    private final List<Socket> sockets = new CopyOnWriteArrayList<Socket>();

    @Test
    void reachesTheAuthorityThroughThePacProxyElseDirectly() throws Exception {
        final ServerSocket proxy = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> serveProxy(proxy)).start();
        // The PAC file returns this proxy for every URL and host.
        final byte[] pac = ("function FindProxyForURL(url, host) { return 'PROXY 127.0.0.1:" + proxy.getLocalPort() + "'; }")
            .getBytes(StandardCharsets.UTF_8);
        final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/proxy.pac", exchange -> {
            exchange.sendResponseHeaders(200, pac.length);
            exchange.getResponseBody().write(pac);
            exchange.close();
        });
        http.start();
        // create does not launch the service, so the settings can be changed before it starts.
        try (ServiceFixture f = ServiceFixture.create(tmp)) {
            ProxyCommandTest.enableProxy(f, "http://127.0.0.1:" + http.getAddress().getPort() + "/proxy.pac");
            f.process = f.launch();
            f.connect();
            assertTrue(f.login(true, "ann@example.com", "secret123").isSuccess());
            // The request line names the authority's port, so the sign-in went through the proxy.
            assertEquals("CONNECT 127.0.0.1:" + f.authorityPort + " HTTP/1.1", connects.poll(20, TimeUnit.SECONDS));

            // Closing the listener makes accept throw and ends serveProxy; closing the sockets
            // ends the relay threads.
            proxy.close();
            for (Socket s : sockets) {
                s.close();
            }
            assertTrue(f.login(false, "ann@example.com", "secret123").isSuccess(), "signed in directly");
            // No CONNECT line arrived, so the second sign-in did not use the proxy.
            assertTrue(connects.isEmpty());
        } finally {
            proxy.close();
            http.stop(0);
        }
    }

    /**
     * A tiny HTTP proxy: answers each CONNECT with 200 and relays the bytes both ways.
     */
    private void serveProxy(ServerSocket proxy) {
        try {
            while (true) {
                final Socket client = proxy.accept();
                sockets.add(client);
                final InputStream in = client.getInputStream();
                final StringBuilder header = new StringBuilder();
                // Reads one byte at a time up to the blank line that ends the headers, so no
                // tunnel bytes after it are taken.
                while (header.indexOf("\r\n\r\n") < 0) {
                    header.append((char) in.read());
                }
                final String request = header.substring(0, header.indexOf("\r\n"));
                final String[] target = request.split(" ")[1].split(":");
                final Socket server = new Socket(target[0], Integer.parseInt(target[1]));
                sockets.add(server);
                // The request is recorded only after the connection to the target is open.
                connects.add(request);
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                final OutputStream toServer = server.getOutputStream();
                final InputStream fromServer = server.getInputStream();
                final OutputStream toClient = client.getOutputStream();
                // One thread for each direction, so bytes move both ways at the same time.
                new Thread(() -> relay(in, toServer)).start();
                new Thread(() -> relay(fromServer, toClient)).start();
            }
        } catch (Exception closed) {
            // the proxy is gone
        }
    }

    private static void relay(InputStream in, OutputStream out) {
        try {
            // Copies until one side reaches end of stream; closing either socket ends it.
            in.transferTo(out);
        } catch (Exception closed) {
            // one side closed
        }
    }
}
