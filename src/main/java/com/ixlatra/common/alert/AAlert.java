package com.ixlatra.common.alert;

import com.renrilin.utils.Time;

/**
 * The base of the alerts. The guid is the alert's class name, followed by "|" and an id when
 * the class has more than one alert at a time (one per user, per custom alert...), so an alert of
 * which there is only ever one has its class name as its GUID.
 */
public abstract class AAlert implements IAlert {

    private static final long serialVersionUID = 1L;

    private final String guid;

    /** When the alert expires, in milliseconds; Long.MAX_VALUE for never. */
    private final long expireTime;

    /** The one alert of its class, never expiring. */
    protected AAlert() {
        this(null, Long.MAX_VALUE);
    }

    /**
     * @param id told apart from the other alerts of this class by this id (null for none)
     * @param expireTime when the alert expires, in milliseconds
     */
    protected AAlert(String id, long expireTime) {
        this.guid = (id == null) ? getClass().getName() : getClass().getName() + "|" + id;
        this.expireTime = expireTime;
    }

    public String getGuid() {
        return guid;
    }

    public boolean isExpired() {
        return Time.getNowInMillis() > expireTime;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[guid=" + guid + (expireTime != Long.MAX_VALUE ? ", expireTime=" + expireTime : "") + "]";
    }
}
