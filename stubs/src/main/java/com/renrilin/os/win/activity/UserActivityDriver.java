/*
 * Plain stand-in for the Windows user activity driver (the last input time of the user's session,
 * GetLastInputInfo), reached only on Windows, which these machines are not: it says it is not
 * available, so the service takes the tray's reports (TrayUserActivityDriver) instead.
 */
package com.renrilin.os.win.activity;

import com.renrilin.activity.IUserActivityDriver;

public class UserActivityDriver implements IUserActivityDriver {

    public static boolean isAvailable() {
        return false;
    }

    public long getLastActivityTime() {
        throw new UnsupportedOperationException("Windows user activity is not available here");
    }
}
