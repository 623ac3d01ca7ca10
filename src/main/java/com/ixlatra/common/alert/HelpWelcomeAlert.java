package com.ixlatra.common.alert;

/**
 * Welcomes a new user; shown once, until the user has seen the welcome (HelpNovice.WELCOME).
 */
public class HelpWelcomeAlert extends AAlert {

    private static final long serialVersionUID = 1L;

    public static final String GUID = HelpWelcomeAlert.class.getName();
}
