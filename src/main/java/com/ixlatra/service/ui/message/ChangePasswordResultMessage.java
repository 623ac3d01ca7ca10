package com.ixlatra.service.ui.message;

/**
 * The answer to a ChangePasswordMessage.
 */
public class ChangePasswordResultMessage extends ServiceResponseMessage {

    private static final long serialVersionUID = 3150964772812223680L;
}
