package com.ixlatra.service.ui.message;

import java.util.Properties;

/**
 * The answer to a CreateFolderArchiveRequestMessage; archive properties tell that the folder
 * already holds an archive, to attach instead.
 */
public class CreateFolderArchiveResponseMessage extends ServiceResponseMessage {

    private static final long serialVersionUID = -1771300684378965273L;

    private Properties archiveProperties;

    public Properties getArchiveProperties() {
        return archiveProperties;
    }

    public void setArchiveProperties(Properties archiveProperties) {
        this.archiveProperties = archiveProperties;
    }
}
