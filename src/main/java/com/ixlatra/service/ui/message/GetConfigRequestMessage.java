package com.ixlatra.service.ui.message;

/**
 * Asks for the service's settings.
 */
public class GetConfigRequestMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = 2490382251624833091L;
}
