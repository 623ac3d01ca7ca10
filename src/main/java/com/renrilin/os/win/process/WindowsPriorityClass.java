package com.renrilin.os.win.process;

/**
 * The Windows scheduling priority classes the service runs under.
 */
public enum WindowsPriorityClass {
    NORMAL
}
