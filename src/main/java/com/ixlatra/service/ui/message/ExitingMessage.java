package com.ixlatra.service.ui.message;

/**
 * The UI client is leaving.
 */
public class ExitingMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = -3470828056283815131L;
}
