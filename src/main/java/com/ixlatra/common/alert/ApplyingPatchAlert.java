package com.ixlatra.common.alert;

/**
 * A downloaded patch is being applied.
 */
public class ApplyingPatchAlert extends AAlert {

    private static final long serialVersionUID = 1L;

    public static final String GUID = ApplyingPatchAlert.class.getName();
}
