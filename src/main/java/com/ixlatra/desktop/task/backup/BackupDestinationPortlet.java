package com.ixlatra.desktop.task.backup;

/**
 * The destinations box of the backup page: its rows are BackupDestinations, whose texts are under
 * its id.
 */
public class BackupDestinationPortlet {

    public static final String ID = "BackupDestinationPortlet";

    private BackupDestinationPortlet() {
    }
}
