package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IMessage;

/**
 * Marks the messages of the service's UI protocol (the desktop client's).
 */
public interface IServiceMessage extends IMessage {
}
