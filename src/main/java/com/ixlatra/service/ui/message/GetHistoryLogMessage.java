package com.ixlatra.service.ui.message;

/**
 * Asks for the history log.
 */
public class GetHistoryLogMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = -6335258234324350707L;
}
