package com.renrilin.os.win.process;

/**
 * Maps a WindowsPriorityClass to its Win32 priority class value.
 */
public class WindowsPriorityClassMapper {

    private static final int NORMAL_PRIORITY_CLASS = 0x20;

    public static int getPriorityClass(WindowsPriorityClass priorityClass) {
        switch (priorityClass) {
        case NORMAL:
        default:
            return NORMAL_PRIORITY_CLASS;
        }
    }
}
