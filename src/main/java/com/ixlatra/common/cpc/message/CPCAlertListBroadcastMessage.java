package com.ixlatra.common.cpc.message;

import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.peer.message.ISourceMessage;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The authority's own alerts (custom alerts), broadcast to the computers. It is a source message,
 * so a session routes it to the service's peer controller, which adds them to its alerts.
 */
public class CPCAlertListBroadcastMessage extends PeerMessage implements ISourceMessage, ISecureMessage {

    private static final long serialVersionUID = 4412440146423666813L;

    private ArrayList<IAlert> alerts = new ArrayList<IAlert>();

    public CPCAlertListBroadcastMessage() {
    }

    public List<IAlert> getAlerts() {
        return alerts;
    }
}
