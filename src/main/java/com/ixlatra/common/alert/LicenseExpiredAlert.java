package com.ixlatra.common.alert;

/**
 * Told that the licence had expired. No longer raised: removed when the model loads.
 */
public class LicenseExpiredAlert extends AAlert {

    private static final long serialVersionUID = 1L;

    public static final String GUID = LicenseExpiredAlert.class.getName();
}
