package com.ixlatra.desktop.model;

import com.ixlatra.service.backup.BackupStatsSummary;
import com.renrilin.utils.Time;

/**
 * The state of this computer's backup as a whole: paused by the user until a time, busy (the
 * user is active and backup yields), and whether this computer holds its data key. The last
 * instance constructed is the one getInstance returns.
 */
public class SystemModel extends Model {

    private static SystemModel self;

    private volatile long resumeSystemTime;

    private volatile boolean systemBusy;

    private volatile boolean privateKeyExists = true;

    public SystemModel() {
        self = this;
    }

    public static SystemModel getInstance() {
        return self;
    }

    /**
     * From the service's backup summary.
     */
    public void update(BackupStatsSummary summary) {
        resumeSystemTime = summary.getResumeSystemTime();
        systemBusy = summary.isSystemBusy();
    }

    /**
     * @return how long backup stays paused, 0 if it is not
     */
    public long getRemainingSystemResumeInMillis() {
        long t = resumeSystemTime;
        return t > 0 ? Math.max(0, t - Time.getNowInMillis()) : 0;
    }

    public boolean isSystemBusy() {
        return systemBusy;
    }

    public boolean isPrivateKeyExists() {
        return privateKeyExists;
    }

    public void setPrivateKeyExists(boolean privateKeyExists) {
        this.privateKeyExists = privateKeyExists;
    }
}
