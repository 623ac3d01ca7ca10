/*
 * A fieldless request whose type alone is the command.
 */
package com.ixlatra.service.ui.message;

/**
 * Stops the service.
 */
public class StopServiceMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = 7689058294151179549L;
}
