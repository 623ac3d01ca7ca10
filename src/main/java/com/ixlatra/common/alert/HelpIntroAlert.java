package com.ixlatra.common.alert;

/**
 * Shown the first time this computer backs up to a destination (HelpNovice.INTRO).
 */
public class HelpIntroAlert extends AAlert {

    private static final long serialVersionUID = 1L;
}
