package com.ixlatra.service.ui.message;

/**
 * The answer to a UseDataPasswordRequestMessage.
 */
public class UseDataPasswordResponseMessage extends ServiceResponseMessage {

    private static final long serialVersionUID = 4939357425462565107L;
}
