/*
 * Runs a small UIServer on a free loopback port and connects the desktop's Services to it, then
 * sends a destination save. Two replies are checked: the direct response reaches the screen on the
 * display thread, and the broadcast computer list updates the AppModel. Both arrive only while the
 * SWT loop is being driven by dispatchUntil.
 */
package com.ixlatra.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.Computer;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.service.ui.message.ComputersMessage;
import com.ixlatra.service.ui.message.SaveDestinationMessage;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.ui.UIServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Properties;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

/**
 * The desktop's link to a service's UI port on 127.0.0.1; runs on a display (xvfb-run in CI).
 */
class ServicesTest {

    /** a service that takes a destination and then tells every desktop the new computer list */
    public static class Service extends UIServer {
        Service(Location location) {
            super(null, null, location);
        }

        /**
         * The response is sent before the broadcast. Error 3000 is added only when the destination
         * is not a target, so the target Server used below gets a success.
         */
        public void receiveMessage(SaveDestinationMessage msg) {
            SaveDestinationResponseMessage response = new SaveDestinationResponseMessage();
            if (!msg.getDestination().isTarget()) {
                response.addError(3000);
            }
            sendResponse(msg, response);
            Computer me = new Computer(1, "Desktop", 7, true, false, true, true, false, true);
            sendBroadcast(new ComputersMessage(Arrays.asList(me, msg.getDestination()), true));
        }
    }

    /** a screen waiting for its answer */
    public static class Screen {
        /**
         * Both fields are volatile because they are written on the delivering thread and read on
         * the test thread. thread records where the answer arrived.
         */
        volatile SaveDestinationResponseMessage answer;
        volatile Thread thread;

        public void receiveMessage(SaveDestinationResponseMessage msg) {
            answer = msg;
            thread = Thread.currentThread();
        }
    }

    @Test
    void answerReachesTheScreenOnTheDisplayThreadAndBroadcastsTheModels() throws Exception {
        Display display = Display.getDefault();
        Location location;
        // A server socket on port 0 obtains a free loopback port and is closed at once, so the
        // service can bind that port.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            location = new Location("127.0.0.1", s.getLocalPort());
        }
        Service service = new Service(location);
        service.start();
        Services services = new Services();
        try {
            AppModel app = new AppModel(new Properties());
            // The proxy hands the service's messages to a ServiceMessageReceiver via the display,
            // and that receiver stores them in this AppModel.
            services.connect(location, new UIMessageReceiverProxy(new ServiceMessageReceiver(app), display), 10000);
            Screen screen = new Screen();
            Computer destination = new Computer(4, "Server", 7, false, false, true, false, true, true);
            // The reply to this save goes to the screen through its own proxy, not to the model's
            // receiver.
            services.saveDestination(4, destination, null, new UIMessageReceiverProxy(screen, display));

            // Waits for both the answer and the broadcast list, since they come as separate
            // messages.
            DesktopFixture.dispatchUntil(() -> screen.answer != null && app.getSocial().getComputers().getComputer(4) != null, "the answer");
            assertTrue(screen.answer.isSuccess());
            assertSame(display.getThread(), screen.thread);
            assertEquals("Server", app.getSocial().getComputers().getComputer(4).getDisplayName());
        } finally {
            // Stops the client before the server it is connected to.
            services.stop();
            service.stop();
        }
    }
}
