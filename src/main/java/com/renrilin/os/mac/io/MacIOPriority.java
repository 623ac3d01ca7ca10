package com.renrilin.os.mac.io;

/**
 * The macOS I/O policies a process can run under (sys/resource.h IOPOL_*).
 */
public enum MacIOPriority {
    IOPOL_DEFAULT, IOPOL_IMPORTANT, IOPOL_PASSIVE, IOPOL_THROTTLE, IOPOL_UTILITY, IOPOL_STANDARD
}
