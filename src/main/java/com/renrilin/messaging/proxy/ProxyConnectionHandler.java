package com.renrilin.messaging.proxy;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.nio.HttpProxyConnection;
import com.renrilin.nio.net.IConnection;
import com.renrilin.nio.net.IConnectionHandler;

/**
 * Handles an HttpProxyConnection to a proxy on behalf of the handler meant for the real location: when the socket
 * to the proxy is up it asks for a tunnel to that location, and the wrapped handler hears connected once the tunnel
 * is open.
 */
public class ProxyConnectionHandler implements IConnectionHandler {

    private final ILocation target;

    private final IConnectionHandler handler;

    public ProxyConnectionHandler(ILocation target, IConnectionHandler handler) {
        this.target = target;
        this.handler = handler;
    }

    public void connected(IConnection connection) throws Exception {
        ((HttpProxyConnection) connection).connectTunnel(target, handler);
    }

    /**
     * The wrapped handler hears of the close only if it heard connected, i.e. the tunnel was opened.
     */
    public void closed(IConnection connection) {
        if (((HttpProxyConnection) connection).isTunnelled()) {
            handler.closed(connection);
        }
    }
}
