package com.ixlatra.service.ui.message;

/**
 * Asks for the restore jobs.
 */
public class RestoreJobsRequestMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = -1733868931738579302L;
}
