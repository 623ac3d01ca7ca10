package com.renrilin.io;

/**
 * Lets the owner of a long file job slow it down or stop it between steps.
 */
public interface Control {

    /** Called between steps; throws to stop the job. */
    void check() throws ControlException;
}
