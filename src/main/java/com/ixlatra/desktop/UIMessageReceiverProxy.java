package com.ixlatra.desktop;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageReceiverProxyTarget;
import com.renrilin.messaging.MessageReceiverProxy;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;

/**
 * Takes the service's messages for a screen (the answers to its requests) on the messaging thread
 * and hands each to the screen's receiveMessage method of its class on the display's thread;
 * a screen that is gone (a disposed widget) gets nothing.
 */
public class UIMessageReceiverProxy implements IMessageReceiverProxyTarget {

    private final Object receiver;

    private final Display display;

    public UIMessageReceiverProxy(Object receiver, Display display) {
        this.receiver = receiver;
        this.display = display;
    }

    public void receiveMessage(final IMessage message) {
        if (display.isDisposed()) {
            return;
        }
        display.asyncExec(new Runnable() {
            public void run() {
                if (receiver instanceof Widget && ((Widget) receiver).isDisposed()) {
                    return;
                }
                MessageReceiverProxy.deliver(receiver, message);
            }
        });
    }
}
