/*
 * Plain stand-in for the macOS user activity driver (the HID system's idle time), reached only on
 * a Mac, which these machines are not: no activity is known, so the user counts as idle.
 */
package com.renrilin.os.mac.activity;

import com.renrilin.activity.IUserActivityDriver;

public class UserActivityDriver implements IUserActivityDriver {

    public long getLastActivityTime() {
        return 0L;
    }
}
