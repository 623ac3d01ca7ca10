package com.ixlatra.common.cps.message;

import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.security.ISecureMessage;

/**
 * Base of the requests the authority's server side (CPS) sends to a service, which routes them to
 * its CPC receiver; they travel encrypted.
 */
public abstract class CPSRequestMessage extends Message implements IRequestMessage, ISecureMessage {

    private static final long serialVersionUID = -5361238944135842823L;
}
