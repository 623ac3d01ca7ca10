package com.ixlatra.service.ui.message;

import java.util.Properties;

/**
 * The answer to a FindArchiveRequestMessage: the properties of the archive found.
 */
public class FindArchiveResponseMessage extends ServiceResponseMessage {

    private static final long serialVersionUID = -2937948127446091710L;

    private Properties archive;

    public Properties getArchive() {
        return archive;
    }

    public void setArchive(Properties archive) {
        this.archive = archive;
    }
}
