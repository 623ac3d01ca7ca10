package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.security.ISecureMessage;

/**
 * Base of the requests sent to the central authority (CPC); they travel encrypted.
 */
public abstract class CPCRequestMessage extends Message implements IRequestMessage, ISecureMessage {

    private static final long serialVersionUID = -2270437164017712383L;
}
