package com.ixlatra.common.cpc.message;

import com.ixlatra.common.alert.IAlert;

/**
 * Hands an alert of this computer to the authority; the authority acknowledges it with a
 * CPCResponseMessage.
 */
public class CPCAlertMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 5689642344921937448L;

    private IAlert alert;

    public CPCAlertMessage() {
    }

    public CPCAlertMessage(IAlert alert) {
        this.alert = alert;
    }

    public IAlert getAlert() {
        return alert;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[requestId=" + getRequestId() + ", alert=" + (alert != null ? alert.getGuid() : null) + "]";
    }
}
