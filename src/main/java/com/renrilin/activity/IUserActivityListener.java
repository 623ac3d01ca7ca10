package com.renrilin.activity;

/**
 * Told by the UserActivityWatcher when the user comes back and when the user has been away for
 * the idle delay.
 */
public interface IUserActivityListener {

    void active();

    void idle();
}
