package com.ixlatra.service.ui.message;

/**
 * The answer to a WebLoginKeyRequestMessage.
 */
public class WebLoginKeyResponseMessage extends ServiceResponseMessage {

    private static final long serialVersionUID = 1887031058927794611L;
}
