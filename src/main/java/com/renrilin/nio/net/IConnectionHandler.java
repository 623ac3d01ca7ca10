package com.renrilin.nio.net;

/**
 * Told by a Factory when a connection it accepted or opened is established and when that
 * connection ends. Both calls run on the factory's selector thread or the closing thread.
 */
public interface IConnectionHandler {

    void connected(IConnection connection) throws Exception;

    /**
     * Called once, only for connections that reached connected.
     */
    void closed(IConnection connection);
}
