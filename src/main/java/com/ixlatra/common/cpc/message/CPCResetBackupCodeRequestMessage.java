package com.ixlatra.common.cpc.message;

/**
 * Asks the authority for a new backup code for this computer.
 */
public class CPCResetBackupCodeRequestMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 8026361121535710014L;

    public CPCResetBackupCodeRequestMessage() {
    }
}
