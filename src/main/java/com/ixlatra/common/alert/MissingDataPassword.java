package com.ixlatra.common.alert;

/**
 * Asked for the data password. No longer raised: removed when the model loads.
 */
public class MissingDataPassword extends AAlert {

    private static final long serialVersionUID = 1L;

    public static final String GUID = MissingDataPassword.class.getName();
}
