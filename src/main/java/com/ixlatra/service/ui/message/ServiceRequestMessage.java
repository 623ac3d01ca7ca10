package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.IRequestMessage;

/**
 * Base of the messages a UI client sends; each gets a request id that its answers carry.
 */
public abstract class ServiceRequestMessage extends ServiceMessage implements IRequestMessage {

    private static final long serialVersionUID = 5235075212488908755L;
}
