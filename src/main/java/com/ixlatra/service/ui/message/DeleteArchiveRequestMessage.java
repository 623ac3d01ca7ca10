/*
 * Request that describes the archive to delete through a Properties set rather than a path or id.
 */
package com.ixlatra.service.ui.message;

import java.util.Properties;

/**
 * Deletes the old archive the properties describe.
 */
public class DeleteArchiveRequestMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = 8480241509230776104L;

    /**
     * Stored as given, not copied, so changes the caller makes to the same Properties object show
     * through the message.
     */
    private Properties archiveProperties;

    public DeleteArchiveRequestMessage() {
    }

    public DeleteArchiveRequestMessage(Properties archiveProperties) {
        this.archiveProperties = archiveProperties;
    }

    public Properties getArchiveProperties() {
        return archiveProperties;
    }

    @Override
    public String toString() {
        // Prints every property in the set.
        return super.toString() + "[archiveProperties=" + archiveProperties + "]";
    }
}
