package com.ixlatra.service.ui.message;

/**
 * The answer to a SecurityKeyTypeRequestMessage.
 */
public class SecurityKeyTypeResponseMessage extends ServiceResponseMessage {

    private static final long serialVersionUID = 7400572430210989306L;
}
