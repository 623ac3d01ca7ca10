package com.ixlatra.service.ui.message;

/**
 * Asks for the roots of the file system and of the backup selection.
 */
public class GetRootPathsMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = 7918443325275209215L;
}
