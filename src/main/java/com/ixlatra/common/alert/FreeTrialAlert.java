package com.ixlatra.common.alert;

/**
 * Told of the free trial. No longer raised: removed when the model loads.
 */
public class FreeTrialAlert extends AAlert {

    private static final long serialVersionUID = 1L;
}
