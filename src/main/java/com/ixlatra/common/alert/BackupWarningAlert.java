package com.ixlatra.common.alert;

/**
 * Sent to the authority when a destination has not been backed up to for the warning time.
 */
public class BackupWarningAlert extends AAlert {

    private static final long serialVersionUID = 1L;
}
