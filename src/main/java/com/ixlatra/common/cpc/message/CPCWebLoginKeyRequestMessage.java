package com.ixlatra.common.cpc.message;

/**
 * Asks the authority for a key that signs the user in to its web site.
 */
public class CPCWebLoginKeyRequestMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 2036090098113239800L;

    public CPCWebLoginKeyRequestMessage() {
    }
}
