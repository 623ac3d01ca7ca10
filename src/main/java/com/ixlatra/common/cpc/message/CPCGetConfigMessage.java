package com.ixlatra.common.cpc.message;

/**
 * Asks the authority for the service config it keeps for this computer; it answers with a
 * CPCConfigResponseMessage.
 */
public class CPCGetConfigMessage extends CPCRequestMessage {

    private static final long serialVersionUID = -3869724739758033681L;

    public CPCGetConfigMessage() {
    }
}
