package com.renrilin.messaging.proxy;

import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.nio.HttpProxyConnection;
import com.renrilin.messaging.proxy.pac.ProxyAutoConfig;
import com.renrilin.nio.DataBufferList;
import com.renrilin.nio.net.Context;
import com.renrilin.nio.net.Factory;
import com.renrilin.nio.net.IConnection;
import com.renrilin.nio.net.IConnectionHandler;
import com.renrilin.utils.AWorker;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a single connection to a location. This connection is not established until the
 * connect() method is called.
 * 
 */
public class ProxyAutoConfigConnection implements IConnection {
    public static final Logger log = LoggerFactory.getLogger(ProxyAutoConfigConnection.class.getName());
    private List<String> proxyServers = new ArrayList<String>();

    private final ILocation realLocation;
    private final IConnectionHandler messageHandler;
    private final IConnectionHandler proxyHandler;
    private final Factory connectionFactory;
    private volatile IConnection currentConnection;
    private volatile boolean closed;
    private final ProxyAutoConfig pac;

    /**
     * Per-proxy limit in milliseconds. Each proxy gets its own 2000 ms window, so trying three
     * proxies can take about 6 seconds before the direct fallback.
     */
    private static final long CONNECT_TIMEOUT = 2000;

    public ProxyAutoConfigConnection(ILocation location, IConnectionHandler handler, Factory connectionFactory, ProxyAutoConfig proxyConfig) {
        realLocation = location;
        this.connectionFactory = connectionFactory;
        messageHandler = handler;
        proxyHandler = new ProxyConnectionHandler(location, handler);
        this.pac = proxyConfig;
    }

    /**
     * Attempt to establish a connection to a location, via the proxies from the PAC file if any,
     * otherwise directly.
     * @throws IOException 
     */
    public void connect() throws IOException {
        log.debug("new proxy connect for:" + realLocation);
        try {
            proxyServers = pac.getProxies(realLocation);
        }
        catch (Exception e) {
            log.error("Failed to eval PAC file, skipping proxy connect", e);
        }
        // An empty list means connect directly. The list is empty when the PAC script gave no
        // PROXY rules or evaluation failed. Otherwise the proxies are tried in order by a
        // ConnectWorker.
        if (!proxyServers.isEmpty()) {
            new ConnectWorker().start();
        }
        else {
            log.warn("No ProxyList available, connecting to real location:" + realLocation);
            InetSocketAddress remoteAddress = new InetSocketAddress(realLocation.getAddress(), realLocation.getPort());
            currentConnection = connectionFactory.connect(messageHandler, remoteAddress);
        }
    }

    /**
     * Tries each proxy in PAC order until one leaves state 0. If none does, it connects straight
     * to the real location.
     */
    class ConnectWorker extends AWorker {
        public ConnectWorker() {
            super("ProxyConnectWorker");
        }

        @Override
        protected void doWork() throws Throwable {
            long start = 0;
            long elapsed = 0;
            // look through proxy list looking for connection within the
            // timeout
            for (String proxyAddr : proxyServers) {
                // The timer restarts for every proxy, so CONNECT_TIMEOUT is a per-proxy limit
                // rather than a total.
                start = System.currentTimeMillis();
                elapsed = 0;
                log.debug("Attempting proxy connect: " + proxyAddr + "->" + realLocation.getFullAddress());
                try {
                    Location proxyLocation = new Location(proxyAddr);
                    InetSocketAddress remoteAddress = new InetSocketAddress(proxyLocation.getAddress(), proxyLocation.getPort());
                    // Proxy attempts use proxyHandler, which wraps the real location and handler,
                    // and the HttpProxyConnection type. The direct paths use messageHandler with
                    // the default type.
                    currentConnection = connectionFactory.connect(proxyHandler, remoteAddress, null, HttpProxyConnection.class);
                    if (closed) {
                        currentConnection.close();
                        break;
                    }
                    // Polls every 100 ms, so there are about 20 polls per proxy. It stops on
                    // timeout, on any non-zero state, or once the context records a failure
                    // exception.
                    while (true) {
                        ThreadUtils.delay(100);
                        elapsed = System.currentTimeMillis() - start;

                        if (elapsed >= CONNECT_TIMEOUT || currentConnection.getState() != 0
                                || currentConnection.getContext().getFailureException() != null)
                            break;
                    }
                    // State 0 is treated as "not connected", even when a failure exception ended
                    // the wait. The attempt is cancelled with the factory before moving to the
                    // next proxy.
                    if (currentConnection.getState() == 0) {
                        log.debug("Cancel proxy connect:" + proxyAddr + "->" + realLocation.getFullAddress());
                        connectionFactory.cancelConnect(currentConnection);
                    }
                    else {
                        // connection successful, break here so we don't try to create new connection
                        log.debug("Successful proxy connect:" + proxyAddr + "->" + realLocation.getFullAddress());
                        // Leaves the proxy loop with currentConnection kept as the live
                        // connection.
                        break;
                    }
                }
                catch (Exception ex) {
                    // An exception, such as an address Location cannot parse, skips only this
                    // proxy. The remaining entries are still tried.
                    log.warn("Connect caused exception:", ex);
                }
            }
            // currentConnection is null if every attempt threw before connect returned. It is in
            // state 0 if the last attempt was cancelled. Either way the real location is used.
            if (!closed && (currentConnection == null || currentConnection.getState() == 0)) {
                log.warn("proxy connect failed, trying real location:" + realLocation);
                InetSocketAddress remoteAddress = new InetSocketAddress(realLocation.getAddress(), realLocation.getPort());
                currentConnection = connectionFactory.connect(messageHandler, remoteAddress);
                if (closed) {
                    currentConnection.close();
                }

            }
            // The worker makes a single pass over the list and then stops.
            stop();
        }

        @Override
        protected boolean handleException(Throwable e) {
            log.error("Serious error while attempting to connect via proxy.", e);
            return false;
        }

    }

    /**
     * Return the current state of the connection.
     */
    public byte getState() {
        // This and every method below forward to currentConnection. Only connect() and the worker
        // assign it, so connect() must run first. Until the worker's first attempt it is null and
        // the state reads 0 (not connected). While proxies are being tried, the target can change
        // between calls.
        IConnection connection = currentConnection;
        return connection == null ? 0 : connection.getState();
    }

    /**
     * @param state the state to set
     */
    public void setState(byte state) {
        currentConnection.setState(state);
    }

    /**
     * Write data to the connection.
     */
    public void write(DataBufferList dataBufferList) throws IOException {
        currentConnection.write(dataBufferList);
    }

    /**
     * Read data off the wire if available
     * @return Returns number of bytes read or -1 if EOF.
     * @throws IOException
     */
    public int read() throws IOException {
        return currentConnection.read();
    }

    /**
     * Retrieve buffered data.
     * @throws IOException
     */
    public DataBufferList getDataBufferList() throws IOException {
        return currentConnection.getDataBufferList();
    }

    /**
     * Get the connection context
     */
    public Context getContext() {
        return currentConnection.getContext();
    }

    /**
     * Associate this connection with a context.
     */
    public void setContext(Context context) {
        currentConnection.setContext(context);
    }

    /**
     * Close this connection.
     */
    public void close() {
        closed = true;
        // Before the worker's first attempt there is nothing to close: the worker sees closed and
        // closes what it opens.
        IConnection connection = currentConnection;
        if (connection != null) {
            connection.close();
        }
    }

    /**
     * @return the lastReadTime
     */
    public long getLastReadTime() {
        return currentConnection.getLastReadTime();
    }

    /**
     * @param lastReadTime the lastReadTime to set
     */
    public void setLastReadTime(long lastReadTime) {
        currentConnection.setLastReadTime(lastReadTime);

    }

    /**
     * @return the lastWriteTime
     */
    public long getLastWriteTime() {
        return currentConnection.getLastWriteTime();
    }

    /**
     * @param lastWriteTime the lastWriteTime to set
     */
    public void setLastWriteTime(long lastWriteTime) {
        currentConnection.setLastWriteTime(lastWriteTime);
    }

    /**
     * @return the readRateInBytesPerSec
     */
    public double getReadRateInBytesPerSec() {
        return currentConnection.getReadRateInBytesPerSec();
    }

    /**
     * @return the averageReadRateInBytesPerSec
     */
    public double getAverageReadRateInBytesPerSec() {
        return currentConnection.getAverageReadRateInBytesPerSec();
    }

    /**
     * @return the writeRateInBytesPerSec
     */
    public double getWriteRateInBytesPerSec() {
        return currentConnection.getWriteRateInBytesPerSec();
    }

    /**
     * @return the averageWriteRateInBytesPerSec
     */
    public double getAverageWriteRateInBytesPerSec() {
        return currentConnection.getAverageWriteRateInBytesPerSec();
    }
}
