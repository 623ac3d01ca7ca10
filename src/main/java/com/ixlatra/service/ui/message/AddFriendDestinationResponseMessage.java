package com.ixlatra.service.ui.message;

/**
 * The answer to an AddFriendDestinationRequestMessage.
 */
public class AddFriendDestinationResponseMessage extends ServiceResponseMessage {

    private static final long serialVersionUID = -591910284565692148L;
}
