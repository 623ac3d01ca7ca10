package com.ixlatra.common.alert;

/**
 * A patch for this program is being downloaded.
 */
public class DownloadingPatchAlert extends AAlert {

    private static final long serialVersionUID = 1L;

    public static final String GUID = DownloadingPatchAlert.class.getName();
}
