package com.renrilin.io;

/**
 * Thrown by a control to stop the job it controls.
 */
public class ControlException extends Exception {

    private static final long serialVersionUID = 1L;

    public ControlException() {
    }
}
