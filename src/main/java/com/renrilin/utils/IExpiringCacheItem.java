package com.renrilin.utils;

/**
 * An item of the ExpiringCache that wants to know when its entry expires.
 */
public interface IExpiringCacheItem {

    void expiredEvent();
}
