/*
 * Holds socket options set once and applies them through configure, either to a new unconnected
 * socket from socket() or to a socket made elsewhere, as the nio Factory does for its channels.
 * getSocketDetail reads the options back from any socket as a one-line string for logging.
 */
package com.renrilin.net;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The socket options given to new sockets. A buffer size below 1 keeps the system default.
 */
public class SocketFactory {

    private static final Logger log = Logger.getLogger(SocketFactory.class.getName());

    /**
     * -1 means unset; configure skips any size of 0 or less, leaving the system default.
     */
    private int socketReceiveBufferSize = -1;

    private int socketSendBufferSize = -1;

    private TrafficClass trafficClass;

    /**
     * Unlike the buffer sizes this is always applied, so the default false turns TCP_NODELAY off
     * on every configured socket.
     */
    private boolean tcpNoDelay;

    public void setSocketReceiveBufferSize(int size) {
        socketReceiveBufferSize = size;
    }

    public void setSocketSendBufferSize(int size) {
        socketSendBufferSize = size;
    }

    public void setTrafficClass(TrafficClass trafficClass) {
        this.trafficClass = trafficClass;
    }

    public void setTcpNoDelay(boolean tcpNoDelay) {
        this.tcpNoDelay = tcpNoDelay;
    }

    /**
     * @return a new unconnected socket with these options
     */
    public Socket socket() throws IOException {
        final Socket socket = new Socket();
        configure(socket);
        return socket;
    }

    public void configure(Socket socket) throws SocketException {
        if (socketReceiveBufferSize > 0) {
            socket.setReceiveBufferSize(socketReceiveBufferSize);
        }
        if (socketSendBufferSize > 0) {
            socket.setSendBufferSize(socketSendBufferSize);
        }
        socket.setTcpNoDelay(tcpNoDelay);
        // Both null and NORMAL leave the socket's traffic class as it was.
        if (trafficClass != null && trafficClass != TrafficClass.NORMAL) {
            try {
                // The enum value is the type-of-service byte, for example 0x10 for LOWDELAY.
                socket.setTrafficClass(trafficClass.getValue());
            } catch (SocketException e) {
                // some systems refuse it; the connection still works
                log.log(Level.FINE, "Unable to set traffic class " + trafficClass, e);
            }
        }
    }

    /**
     * Stops at the first option that cannot be read and appends the exception instead, so the
     * result may hold fewer fields, e.g. "[receiveBufferSize=65536, error=...]".
     */
    public static String getSocketDetail(Socket socket) {
        final StringBuilder b = new StringBuilder("[");
        try {
            b.append("receiveBufferSize=").append(socket.getReceiveBufferSize());
            b.append(", sendBufferSize=").append(socket.getSendBufferSize());
            b.append(", tcpNoDelay=").append(socket.getTcpNoDelay());
            b.append(", trafficClass=").append(socket.getTrafficClass());
            b.append(", keepAlive=").append(socket.getKeepAlive());
            b.append(", soLinger=").append(socket.getSoLinger());
            b.append(", soTimeout=").append(socket.getSoTimeout());
            b.append(", reuseAddress=").append(socket.getReuseAddress());
        } catch (SocketException e) {
            b.append(", error=").append(e);
        }
        return b.append("]").toString();
    }
}
