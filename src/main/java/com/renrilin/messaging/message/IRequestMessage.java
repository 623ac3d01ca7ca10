package com.renrilin.messaging.message;

import com.renrilin.messaging.IMessage;

/**
 * A message that expects an answer; the answer carries the same request id.
 */
public interface IRequestMessage extends IMessage {

    long getRequestId();
}
