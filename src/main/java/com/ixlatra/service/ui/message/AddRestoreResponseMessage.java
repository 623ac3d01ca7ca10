package com.ixlatra.service.ui.message;

/**
 * The answer to an AddRestoreMessage.
 */
public class AddRestoreResponseMessage extends ServiceResponseMessage {

    private static final long serialVersionUID = -798533204540529207L;
}
