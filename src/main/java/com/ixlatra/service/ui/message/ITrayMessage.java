package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IMessage;

/**
 * Marks the messages of the service's UI protocol that the tray client speaks.
 */
public interface ITrayMessage extends IMessage {
}
