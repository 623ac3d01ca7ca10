package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.Message;

/**
 * Base of the messages between the service and its UI clients.
 */
public abstract class ServiceMessage extends Message implements IServiceMessage {

    private static final long serialVersionUID = -7864147427522039594L;
}
