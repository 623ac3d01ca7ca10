package com.ixlatra.service.ui.message;

/**
 * Asks for the scan stats.
 */
public class GetScanStatsMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = -2949059563664044824L;
}
