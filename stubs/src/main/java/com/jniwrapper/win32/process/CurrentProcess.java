/*
 * Plain stand-in for com.jniwrapper.win32.process.CurrentProcess of JNIWrapper (TeamDev), a
 * commercial library that is not on Maven Central. The real class sets the Win32 scheduling of this
 * process; these machines have no Windows, so the values are only kept.
 */
package com.jniwrapper.win32.process;

public class CurrentProcess {

    private boolean priorityBoost;
    private int priorityClass;

    public void setPriorityBoost(boolean priorityBoost) {
        this.priorityBoost = priorityBoost;
    }

    /** @param priorityClass a Win32 priority class value, e.g. NORMAL_PRIORITY_CLASS (0x20) */
    public void setPriorityClass(int priorityClass) {
        this.priorityClass = priorityClass;
    }
}
