package com.renrilin.messaging.nio;

import com.renrilin.messaging.ILocation;
import com.renrilin.nio.DataBuffer;
import com.renrilin.nio.DataBufferList;
import com.renrilin.nio.net.IConnectionHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

/**
 * A message connection through an HTTP proxy. Once the socket to the proxy is up, connectTunnel sends
 * "CONNECT host:port"; the proxy's answer is read here, and a 2xx status opens the tunnel: only then does the state
 * become CONNECTED and the handler hear connected. Any other answer fails the connection while its state is still 0.
 * After that the connection reads messages like any MessageConnection.
 */
public class HttpProxyConnection extends MessageConnection {

    private static final int MAX_RESPONSE_HEADER_BYTES = 8192;

    private static final String HEADER_END = "\r\n\r\n";

    private final StringBuilder responseHeader = new StringBuilder();

    private final ByteBuffer oneByte = ByteBuffer.allocate(1);

    private IConnectionHandler tunnelHandler;

    private volatile boolean tunnelled;

    /**
     * Asks the proxy for a tunnel to the target.
     * 
     * @param handler told connected once the tunnel is open
     */
    public void connectTunnel(ILocation target, IConnectionHandler handler) throws IOException {
        tunnelHandler = handler;
        final String request = "CONNECT " + target.getFullAddress() + " HTTP/1.1\r\nHost: " + target.getFullAddress() + HEADER_END;
        write(new DataBufferList(new DataBuffer[] { new DataBuffer(ByteBuffer.wrap(request.getBytes(StandardCharsets.US_ASCII))) }, false));
    }

    /**
     * @return true once the proxy has opened the tunnel
     */
    public boolean isTunnelled() {
        return tunnelled;
    }

    @Override
    public void setState(byte state) {
        // the factory sets CONNECTED when the socket to the proxy is up; that does not count until the tunnel is open
        if (tunnelled || state == DISCONNECTED) {
            super.setState(state);
        }
    }

    @Override
    public int read() throws IOException {
        if (tunnelled) {
            return super.read();
        }
        final SocketChannel channel = getContext().getChannel();
        if (channel == null) {
            throw new IOException("read() Channel is NULL, closed " + this);
        }
        // one byte at a time, so that no message data behind the proxy's header is taken
        int bytesRead = 0;
        while (true) {
            oneByte.clear();
            final int n = channel.read(oneByte);
            if (n == -1) {
                throw new IOException("Proxy closed the connection before opening the tunnel, response=" + responseHeader);
            }
            if (n == 0) {
                return bytesRead;
            }
            bytesRead++;
            responseHeader.append((char) (oneByte.get(0) & 0xff));
            if (responseHeader.length() > MAX_RESPONSE_HEADER_BYTES) {
                throw new IOException("Proxy response header over " + MAX_RESPONSE_HEADER_BYTES + " bytes");
            }
            if (responseHeader.indexOf(HEADER_END, responseHeader.length() - HEADER_END.length()) >= 0) {
                openTunnel();
                return bytesRead;
            }
        }
    }

    private void openTunnel() throws IOException {
        final String statusLine = responseHeader.substring(0, responseHeader.indexOf("\r\n"));
        final String[] parts = statusLine.split(" +");
        if (parts.length < 2 || !parts[0].startsWith("HTTP/") || parts[1].length() != 3 || parts[1].charAt(0) != '2') {
            throw new IOException("Proxy refused the tunnel: " + statusLine);
        }
        tunnelled = true;
        super.setState(CONNECTED);
        try {
            tunnelHandler.connected(this);
        } catch (Exception e) {
            throw new IOException("Connection handler failed on " + this, e);
        }
    }
}
