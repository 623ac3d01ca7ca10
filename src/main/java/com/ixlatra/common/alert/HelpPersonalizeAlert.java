package com.ixlatra.common.alert;

/**
 * Asked the user to personalize the account. No longer raised: removed when the model loads.
 */
public class HelpPersonalizeAlert extends AAlert {

    private static final long serialVersionUID = 1L;

    public static final String GUID = HelpPersonalizeAlert.class.getName();
}
