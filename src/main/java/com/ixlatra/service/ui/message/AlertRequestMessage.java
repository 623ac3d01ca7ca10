package com.ixlatra.service.ui.message;

/**
 * Asks for the alerts and the alert count.
 */
public class AlertRequestMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = 2288784522232656375L;
}
