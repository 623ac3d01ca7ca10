package com.ixlatra.common.alert;

/**
 * Downloading a patch failed; it is retried when the service reconnects to the authority.
 */
public class PatchFailedAlert extends AAlert {

    private static final long serialVersionUID = 1L;

    public static final String GUID = PatchFailedAlert.class.getName();
}
