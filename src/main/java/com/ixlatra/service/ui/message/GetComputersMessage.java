package com.ixlatra.service.ui.message;

/**
 * Asks for the users, computers and their usage.
 */
public class GetComputersMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = 4870613232658196901L;
}
