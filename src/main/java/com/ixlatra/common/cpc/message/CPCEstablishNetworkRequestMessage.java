package com.ixlatra.common.cpc.message;

/**
 * Asks the authority to set up the network between a source and a destination computer (an
 * attached archive), creating its addressing when asked.
 */
public class CPCEstablishNetworkRequestMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 4908451811327519511L;

    private long sourceGuid;
    private long targetGuid;
    private boolean create;

    public CPCEstablishNetworkRequestMessage() {
    }

    public CPCEstablishNetworkRequestMessage(long sourceGuid, long targetGuid, boolean create) {
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
        this.create = create;
    }
}
