package com.renrilin.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This cache allows non-static entries to be cached but namespace entries further via the groups argument.
 * e.g.
 *   <pre>
 *      ExpiringCache.getInstance().put("Group A","jsmith","John Smith");
 *      ExpiringCache.getInstance().put("Group B","jsmith","John Smith");
 *   </pre>
 *
 * This cache is thread safe.
 * This class starts a static daemon timer thread which periodically clears expired entries.
 * Once expired entries are cleared, the cache does not shrink less the Object be removed from
 * the parent <code>expiringCache</code> 
 */
public class ExpiringCache {
    private static final Logger log = Logger.getLogger(ExpiringCache.class.getName());
    private static final ExpiringCache self = new ExpiringCache();
    private static Timer internalTimer = null;
    private static final boolean timerIsDaemon = true;
    /**
     * Sweep period is 1 * 60 * 1000 = 60,000 ms. An expired entry can stay in memory for up to
     * about this long, but get() already hides it.
     */
    private static final long TASK_DELAY = 1 * 60 * 1000;
    /**
     * Maps each category key to a Map of key to ExpiringCacheEntry. This map is also the one lock
     * guarding every category map. Category maps are never removed, even when empty.
     */
    private static final Map expiringCache = new HashMap();

    private class ExpiringCacheEntry {
        private long expirationTime = 0;
        private Object entry;
        /**
         * 90 * 1000 = 90,000 ms is added to the current time when no explicit expiration is given.
         */
        public static final long DEFAULT_EXPIRATION_ADJUSTMENT = 90 * 1000; // 90 second default
        
        private ExpiringCacheEntry() {
            resetExpirationTime();
        }

        public ExpiringCacheEntry(Object entry) {
            this();
            this.entry = entry;
        }
        
        public ExpiringCacheEntry(Object entry, Long time) {
            if (time != null) {
                this.expirationTime = time.longValue();
            } else {
                resetExpirationTime();
            }
            this.entry = entry;
        }
        
        public boolean isValid() {
            // A null entry or an expiration time of zero or less fails this check, and put() then
            // throws InvalidEntryException.
            return expirationTime > 0 && entry != null;
        }
        
        public boolean isExpired() {
            return isExpired(System.currentTimeMillis());
        }
        
        public boolean isExpired(long time) {
            // The comparison is strict, so an entry whose expiration equals the given time is
            // still live.
            return expirationTime < time;
        }
        
        public void resetExpirationTime() {
            expirationTime = System.currentTimeMillis() + DEFAULT_EXPIRATION_ADJUSTMENT;
        }
        
        public Object getEntry() {
            return this.entry;
        }
        
        public Object getEntryAndResetExpiration() {
            resetExpirationTime();
            return this.entry;
        }
        
        public void setEntry(Object entry) {
            this.entry = entry;
        }
        
        public void setEntryAndResetExpiration(Object entry) {
            this.entry = entry;
            resetExpirationTime();
        }
        
        public Date getExpirationTime() {
            return Time.getNow();
        }
        
        public void setExpirationTime(Date expirationTime) {
        }
        
    }
    
    public class ClearCacheTask extends TimerTask {

        private void executelTimeoutCallback(ExpiringCacheEntry entry) {
            if (entry == null || entry.getEntry() == null) {return;}
            try {
                if (entry.getEntry() instanceof IExpiringCacheItem) {
                    IExpiringCacheItem e = (IExpiringCacheItem) entry.getEntry();
                    e.expiredEvent();
                }
            } catch (Throwable t) {
                log.log(Level.SEVERE, "Unexpected exception while running cached item expired event.", t);
            }    
        }
        
        public void run() {
            try {
                if (log.isLoggable(Level.FINER)) {
                    log.finer("Checking cache for expired entries...");
                }
                long now = System.currentTimeMillis();
                synchronized (expiringCache) {
                    // Loop through each category control
                    Iterator keys = expiringCache.keySet().iterator();
                    // The keys and values iterators advance in step. Both walk the same HashMap in
                    // the same order, and the lock keeps the map unchanged during the sweep.
                    for (Iterator i = expiringCache.values().iterator(); i.hasNext();) {
                         Map cache = (Map) i.next();
                         Object key = keys.next();
                         if (log.isLoggable(Level.FINEST)) {
                             log.finest("Cache Category: " + key + "; size: " + cache.values().size());
                         }
                         // Remove expired entries from each category control
                         for (Iterator j = cache.values().iterator();j.hasNext();) {
                            ExpiringCacheEntry entry = (ExpiringCacheEntry) j.next();
                            if (entry.isExpired(now)) {
                                // The callback runs while the cache lock is held and before the
                                // entry is removed, so every other cache call waits for it. Its
                                // failures are logged and do not stop the sweep.
                                executelTimeoutCallback(entry);
                                j.remove();
                            }
                         }
                         if (log.isLoggable(Level.FINEST)) {
                             log.finest("Cache Category: " + key + "; size: " + cache.values().size());
                         }
                    }
                }
            } catch (Throwable t) { // wrap exception to prevent task from stopping permanently
                log.log(Level.SEVERE,"Unexpected exception while checking cache for expired items.",t);
            }
        }
    }
    

    protected ExpiringCache() {
        internalTimer = new Timer(timerIsDaemon);
        // The first sweep runs immediately, then once every TASK_DELAY. The daemon thread does not
        // keep the JVM alive.
        internalTimer.schedule(new ClearCacheTask(), 0, TASK_DELAY);
    }
    
    public static ExpiringCache getInstance() {
        return self;
    }
        
    /**
     * Puts a object into a cache category using the default expiration of 90 seconds from now.
     * @param cacheKey Category the item will reside under.
     * @param key associated to the object 
     * @param entry the object to cache
     * @throws InvalidEntryException cached Object fails cache validation requirements 
     */
    public void put(Object cacheKey, Object key, Object entry) throws InvalidEntryException {
        ExpiringCacheEntry e = new ExpiringCacheEntry(entry);
        put(cacheKey, key, e);
    }
    
    /**
     * Puts a object into a cache category.
     * @param cacheKey Category in which the item will reside under.
     * @param key associated to the object 
     * @param entry the object to cache
     * @param expirationDate absolute expiration time for the object, in milliseconds
     * @throws InvalidEntryException cached Object fails cache validation requirements 
     */
    public void put(Object cacheKey, Object key, Object entry, long expirationDate) throws InvalidEntryException {
        // expirationDate is an absolute time in milliseconds, not a duration. A value of zero or
        // less is rejected by the validity check.
        ExpiringCacheEntry e = new ExpiringCacheEntry(entry, Long.valueOf(expirationDate));
        put(cacheKey, key, e);
    }
    
    private void put(Object cacheKey, Object key, ExpiringCacheEntry entry) throws InvalidEntryException {
        if (!entry.isValid()) {throw new InvalidEntryException("ExpiringCacheEntry is invalid. entry="+entry);}
        synchronized(expiringCache) {
            Map cache = (Map) expiringCache.get(cacheKey);
            if (cache == null) {
                cache = new HashMap();
                expiringCache.put(cacheKey,cache);
            }
            cache.put(key, entry);
        }
    }
    
    /**
     * Gets the object associated with the key
     * @param cacheKey
     * @param key
     * @return Object if exist otherwise null
     */
    public Object get(Object cacheKey, Object key) {
        ExpiringCacheEntry entry = null;
        synchronized (expiringCache) {
            Map cache = (Map) expiringCache.get(cacheKey);
            if (cache != null) {
                entry = (ExpiringCacheEntry) cache.get(key);
                // Expired entries read as absent even before the sweep removes them. A successful
                // lookup does not extend an entry's lifetime.
                if (entry == null || entry.isExpired()) {
                    return null;
                }
            }
        }
        return entry != null ? entry.getEntry() : null;
    }
    
    /**
     * Removes the object associated with the key and cacheKey
     * @param cacheKey
     * @param key
     */
    public void remove(Object cacheKey, Object key) {
        synchronized (expiringCache) {
            Map cache = (Map) expiringCache.get(cacheKey);
            if (cache != null) {
                cache.remove(key);
            }
        }
    }
    
}
