package com.ixlatra.service.ui.message;

/**
 * Asks for a key to log in to the website.
 */
public class WebLoginKeyRequestMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = 5980031835544916837L;
}
