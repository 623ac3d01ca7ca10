package com.ixlatra.service.ui.message;

/**
 * Asks for the summary of the backup activity.
 */
public class GetBackupStatsSummaryMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = 4527911581195976051L;
}
