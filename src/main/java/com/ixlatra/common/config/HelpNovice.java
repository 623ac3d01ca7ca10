package com.ixlatra.common.config;

import com.renrilin.config.ConfigItem;

/**
 * The help a new user has been given, as flags: each help is shown once and then added here.
 */
public class HelpNovice extends ConfigItem<Integer> {

    private static final long serialVersionUID = 1L;

    /** The welcome alert. */
    public static final int WELCOME = 1;

    /** The introduction shown when a first destination is selected. */
    public static final int INTRO = 2;

    /** The note that the service keeps running when the desktop closes. */
    public static final int STILL_RUNNING = 4;

    public HelpNovice() {
        super(Integer.valueOf(0));
    }

    /**
     * @return true if the help has been given
     */
    public boolean is(int help) {
        final Integer v = getValue();
        return v != null && (v.intValue() & help) == help;
    }

    /**
     * Records that the help has been given.
     */
    public void add(int help) {
        final Integer v = getValue();
        setValue(Integer.valueOf((v != null ? v.intValue() : 0) | help));
    }
}
