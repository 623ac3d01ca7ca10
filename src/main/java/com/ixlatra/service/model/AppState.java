package com.ixlatra.service.model;

import java.io.Serializable;
import java.util.logging.Logger;

/**
 * Times the service keeps across restarts, saved with the ServiceModel.
 */
public class AppState implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(AppState.class.getName());

    /** How often to reauthorize with the authority until it says otherwise: 1 day. */
    private static final long DEFAULT_REAUTHORIZE_INTERVAL = 86400000L;

    /** When this computer last got a login key from the authority, 0 if never. */
    private long lastAuthorizedTime;

    private long reauthorizeInterval = DEFAULT_REAUTHORIZE_INTERVAL;

    /** When a system-wide backup pause ends, 0 if none. */
    private long resumeSystemTime;

    /**
     * Forgets everything, as for a computer that was never authorized.
     */
    public void clear() {
        lastAuthorizedTime = 0;
        reauthorizeInterval = DEFAULT_REAUTHORIZE_INTERVAL;
        resumeSystemTime = 0;
    }

    public long getLastAuthorizedTime() {
        return lastAuthorizedTime;
    }

    public void setLastAuthorizedTime(long lastAuthorizedTime) {
        this.lastAuthorizedTime = lastAuthorizedTime;
    }

    public long getReauthorizeInterval() {
        return reauthorizeInterval;
    }

    public void setReauthorizeInterval(long reauthorizeInterval) {
        this.reauthorizeInterval = reauthorizeInterval;
    }

    public long getResumeSystemTime() {
        return resumeSystemTime;
    }

    public void setResumeSystemTime(long resumeSystemTime) {
        this.resumeSystemTime = resumeSystemTime;
    }

    public void log() {
        log.config("AppState.lastAuthorizedTime=" + lastAuthorizedTime);
        log.config("AppState.reauthorizeInterval=" + reauthorizeInterval);
        log.config("AppState.resumeSystemTime=" + resumeSystemTime);
    }
}
