package com.ixlatra.desktop;

import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.service.ui.message.CommandMessage;
import com.ixlatra.service.ui.message.PauseBackupMessage;
import com.ixlatra.service.ui.message.SaveDestinationMessage;
import com.ixlatra.service.ui.message.ServiceRequestMessage;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.messaging.nio.MessageProviderOptions;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The desktop's link to the running service: a session to the service's UI port. Requests go out
 * with the screen's UIMessageReceiverProxy, which gets the answer; every other message of the
 * service (its broadcasts) goes to the receiver given to connect. Until connected, nothing is
 * sent: what the screens send is logged and dropped (their demos run without a service).
 */
public class Services implements ISessionListener {

    private static final Logger log = Logger.getLogger(Services.class.getName());

    private static final Services instance = new Services();

    private MessageProvider provider;

    private final MessageReceiverProxy receiver = new MessageReceiverProxy();

    private volatile CountDownLatch ready;

    private volatile Session session;

    public static Services getInstance() {
        return instance;
    }

    /**
     * Opens the session to the service and waits until it is ready.
     *
     * @param broadcastReceiver
     *            gets the messages no request waits for (a UIMessageReceiverProxy)
     */
    public void connect(ILocation serviceLocation, Object broadcastReceiver, long timeoutMs) throws IOException {
        receiver.setTarget(broadcastReceiver);
        ready = new CountDownLatch(1);
        MessageProviderOptions options = new MessageProviderOptions();
        options.name = "desktop";
        provider = new MessageProvider(options);
        provider.start();
        provider.openRemoteSession(this, serviceLocation);
        try {
            if (!ready.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                throw new IOException("No session to the service at " + serviceLocation);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted connecting to " + serviceLocation, e);
        }
    }

    public void stop() {
        if (provider != null) {
            provider.stop();
        }
        session = null;
    }

    public void sessionCreated(Session s) {
        s.setMessageReceiver(receiver, Message.class);
    }

    public void sessionReady(Session s) {
        session = s;
        ready.countDown();
    }

    public void sessionEnded(Session s) {
        if (session == s) {
            session = null;
            log.info("Session to the service ended");
        }
    }

    /**
     * The answer goes to the proxy.
     */
    public void sendRequest(ServiceRequestMessage request, UIMessageReceiverProxy proxy) {
        Session s = session;
        if (s == null) {
            log.info("Not connected to the service, not sent: " + request);
            return;
        }
        try {
            s.sendRequest(request, proxy, null);
        } catch (MessageException e) {
            log.log(Level.WARNING, "Unable to send " + request, e);
        }
    }

    /**
     * Start (or change) backing up to the destination.
     */
    public void saveDestination(long guid, Computer destination, ComputerConfig config, UIMessageReceiverProxy proxy) {
        sendRequest(new SaveDestinationMessage(config, destination), proxy);
    }

    /**
     * Pause backing up to the destination until resumeTime (ms), or resume it with 0.
     */
    public void pauseBackup(long guid, long resumeTime) {
        sendRequest(new PauseBackupMessage(guid, resumeTime), null);
    }

    public void sendCommand(String command) {
        sendRequest(new CommandMessage(command), null);
    }
}
