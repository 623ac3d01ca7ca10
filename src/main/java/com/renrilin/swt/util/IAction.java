package com.renrilin.swt.util;

/**
 * Something the user asked for that ActionManager runs.
 */
public interface IAction {

    void run();
}
