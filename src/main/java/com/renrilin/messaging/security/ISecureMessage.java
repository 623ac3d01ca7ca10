package com.renrilin.messaging.security;

import com.renrilin.messaging.IMessage;

/**
 * Marks messages whose body is encrypted by the provider's security provider.
 */
public interface ISecureMessage extends IMessage {
}
