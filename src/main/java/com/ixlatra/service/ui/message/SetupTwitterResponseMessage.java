package com.ixlatra.service.ui.message;

/**
 * The answer to a SetupTwitterRequestMessage.
 */
public class SetupTwitterResponseMessage extends ServiceResponseMessage {

    private static final long serialVersionUID = 8582162659113057527L;
}
