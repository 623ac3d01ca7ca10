/*
 * Plain stand-in for the macOS I/O policy calls (setiopolicy_np / getiopolicy_np), reached only
 * on a Mac, which these machines are not: the policy is only kept.
 */
package com.renrilin.os.mac.io;

public class IOPolicy {

    private static final IOPolicy instance = new IOPolicy();

    private MacIOPriority ioPolicy = MacIOPriority.IOPOL_DEFAULT;

    public static IOPolicy getInstance() {
        return instance;
    }

    public void setIoPolicy(MacIOPriority ioPolicy) {
        this.ioPolicy = ioPolicy;
    }

    public MacIOPriority getIoPolicy() {
        return ioPolicy;
    }
}
