package com.ixlatra.service.ui.message;

import java.util.Properties;

/**
 * Attaches the archive the properties describe; a child guid names the drive of this computer it belongs to.
 */
public class AttachArchiveRequestMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = -3714913108882645961L;

    private Properties archiveProperties;

    private Long childGuid;

    public AttachArchiveRequestMessage() {
    }

    public AttachArchiveRequestMessage(Properties archiveProperties, Long childGuid) {
        this.archiveProperties = archiveProperties;
        this.childGuid = childGuid;
    }

    public Properties getArchiveProperties() {
        return archiveProperties;
    }

    public Long getChildGuid() {
        return childGuid;
    }

    @Override
    public String toString() {
        return super.toString() + "[archiveProperties=" + archiveProperties + ", childGuid=" + childGuid + "]";
    }
}
