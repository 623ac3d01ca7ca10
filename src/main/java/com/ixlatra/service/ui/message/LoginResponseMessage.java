package com.ixlatra.service.ui.message;

/**
 * The answer to a LoginRequestMessage.
 */
public class LoginResponseMessage extends ServiceResponseMessage {

    private static final long serialVersionUID = -3510904014209067539L;
}
