package com.ixlatra.service.ui;

import com.renrilin.messaging.ILocation;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks now and then that the UI location still takes connections, and logs it when not: the
 * desktop and tray clients could not reach the service then.
 */
public class UIConnectCheckTimerTask extends TimerTask {

    private static final Logger log = Logger.getLogger(UIConnectCheckTimerTask.class.getName());

    private static final int CONNECT_TIMEOUT = 5000;

    private final ILocation location;

    public UIConnectCheckTimerTask(ILocation location) {
        this.location = location;
    }

    @Override
    public void run() {
        // a wildcard (or no) listen address is reached on this machine
        final String address = location.getAddress();
        final InetSocketAddress target = (address == null || address.length() == 0 || "0.0.0.0".equals(address))
                        ? new InetSocketAddress(InetAddress.getLoopbackAddress(), location.getPort())
                        : new InetSocketAddress(address, location.getPort());
        try (Socket socket = new Socket()) {
            socket.connect(target, CONNECT_TIMEOUT);
            log.finest("UI connect check OK, " + location.getFullAddress());
        } catch (final IOException e) {
            log.log(Level.SEVERE, "UI connect check FAILED, clients cannot reach the service at " + location.getFullAddress() + ", " + e);
        }
    }
}
