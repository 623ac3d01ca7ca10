package com.renrilin.io;

/**
 * A control that is also told of each step done.
 */
public interface ProgressControl extends Control {

    void increment() throws ControlException;
}
