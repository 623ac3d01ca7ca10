package com.ixlatra.service.ui.message;

/**
 * Asks for a new backup code.
 */
public class ResetBackupCodeRequestMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = -7158335430697102193L;
}
