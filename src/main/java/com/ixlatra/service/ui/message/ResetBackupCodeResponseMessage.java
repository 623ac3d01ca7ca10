package com.ixlatra.service.ui.message;

/**
 * The answer to a ResetBackupCodeRequestMessage.
 */
public class ResetBackupCodeResponseMessage extends ServiceResponseMessage {

    private static final long serialVersionUID = -9034213028805640810L;
}
