package com.renrilin.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tells whether a TCP port of a host can be reached: it opens a connection and closes it again.
 */
public final class ConnectivityTester {

    private static final Logger log = Logger.getLogger(ConnectivityTester.class.getName());

    private ConnectivityTester() {
    }

    /**
     * The outcome of a test: reachable or not, the failure of the last attempt and how long the
     * test took.
     */
    public static class ConnectivityTestResult {

        private final String host;
        private final int port;
        private final boolean reachable;
        private final IOException failure;
        private final long elapsed;

        ConnectivityTestResult(String host, int port, boolean reachable, IOException failure, long elapsed) {
            this.host = host;
            this.port = port;
            this.reachable = reachable;
            this.failure = failure;
            this.elapsed = elapsed;
        }

        public boolean isReachable() {
            return reachable;
        }

        public IOException getFailure() {
            return failure;
        }

        public long getElapsed() {
            return elapsed;
        }

        @Override
        public String toString() {
            return "ConnectivityTestResult[" + host + ":" + port + ", reachable=" + reachable + ", elapsed=" + elapsed + "ms"
                    + (failure != null ? ", failure=" + failure : "") + "]";
        }
    }

    /**
     * Tries to connect; after a failed attempt waits retryDelay and tries once more.
     *
     * @param timeout milliseconds each attempt may take to connect
     * @param retryDelay milliseconds to wait before the second attempt
     */
    public static ConnectivityTestResult isReachable(String host, int port, int timeout, int retryDelay) {
        final long start = System.currentTimeMillis();
        IOException failure = connect(host, port, timeout);
        if (failure != null) {
            try {
                Thread.sleep(retryDelay);
                failure = connect(host, port, timeout);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        final ConnectivityTestResult result = new ConnectivityTestResult(host, port, failure == null, failure,
                System.currentTimeMillis() - start);
        log.fine("Connectivity test: " + result);
        return result;
    }

    private static IOException connect(String host, int port, int timeout) {
        final Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), timeout);
            return null;
        } catch (IOException e) {
            return e;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                log.log(Level.FINEST, "close", e);
            }
        }
    }
}
