package com.ixlatra.common.alert;

/**
 * Real-time file watching is not available on this computer, so changes are only found by scans.
 * Removed again each time backup is set up, and raised anew if the watcher is still missing.
 */
public class RealtimeWatcherAlert extends AAlert {

    private static final long serialVersionUID = 1L;

    public static final String GUID = RealtimeWatcherAlert.class.getName();

    /** The operating system, e.g. "Linux", whose watcher is missing. */
    private final String osCode;

    public RealtimeWatcherAlert(String osCode) {
        this.osCode = osCode;
    }

    @Override
    public String toString() {
        return super.toString() + "[osCode=" + osCode + "]";
    }
}
