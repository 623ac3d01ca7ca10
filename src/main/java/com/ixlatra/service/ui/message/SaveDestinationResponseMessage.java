package com.ixlatra.service.ui.message;

/**
 * The answer to a SaveDestinationMessage.
 */
public class SaveDestinationResponseMessage extends ServiceResponseMessage {

    private static final long serialVersionUID = -353936590076545737L;
}
