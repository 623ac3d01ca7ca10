package com.renrilin.activity;

/**
 * Tells when the user of this computer last used the keyboard or mouse.
 */
public interface IUserActivityDriver {

    /**
     * @return the time of the last user activity in milliseconds, 0 when none is known
     */
    long getLastActivityTime();
}
