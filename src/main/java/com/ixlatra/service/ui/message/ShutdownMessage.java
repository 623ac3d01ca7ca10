/*
 * Also implements ITrayMessage, the only type here that does so, which marks it as part of the
 * tray client's protocol.
 */
package com.ixlatra.service.ui.message;

/**
 * The service is stopping.
 */
public class ShutdownMessage extends ServiceMessage implements ITrayMessage {

    private static final long serialVersionUID = 8318518460509719384L;
}
