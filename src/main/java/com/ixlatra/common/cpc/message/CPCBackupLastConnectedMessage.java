package com.ixlatra.common.cpc.message;

/**
 * Tells the authority that this computer was just connected to the given backup destination.
 */
public class CPCBackupLastConnectedMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 4574306665549941266L;

    private long targetGuid;

    public CPCBackupLastConnectedMessage() {
    }

    public CPCBackupLastConnectedMessage(long targetGuid) {
        this.targetGuid = targetGuid;
    }
}
