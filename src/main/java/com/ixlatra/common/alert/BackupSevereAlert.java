package com.ixlatra.common.alert;

/**
 * Sent to the authority when a destination has not been backed up to for the severe time.
 */
public class BackupSevereAlert extends AAlert {

    private static final long serialVersionUID = 1L;
}
