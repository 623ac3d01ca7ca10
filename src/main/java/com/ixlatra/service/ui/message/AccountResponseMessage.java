package com.ixlatra.service.ui.message;

/**
 * The answer to an AccountMessage.
 */
public class AccountResponseMessage extends ServiceResponseMessage {

    private static final long serialVersionUID = -8028463965156346708L;
}
