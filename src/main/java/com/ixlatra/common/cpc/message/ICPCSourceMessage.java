package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.IMessage;

/**
 * A message whose source is the central authority (CPC): its answers and pushes. A session routes
 * them to the service's CPC receiver.
 */
public interface ICPCSourceMessage extends IMessage {
}
