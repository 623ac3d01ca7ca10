/*
 * Checks that an entry of the shared ExpiringCache with an end time disappears after it. It also
 * checks that an entry without one stays until it is removed, and that a null value is refused.
 */
package com.renrilin.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ExpiringCacheTest {

    @Test
    void entryIsThereUntilItsLifetimeEnds() throws Exception {
        final ExpiringCache cache = ExpiringCache.getInstance();
        // The fourth argument is an absolute time, 300 ms from now.
        cache.put("group", "key", "value", System.currentTimeMillis() + 300);
        cache.put("other", "key", "other value");
        assertEquals("value", cache.get("group", "key"));
        assertEquals("other value", cache.get("other", "key"));
        // 400 ms is past the 300 ms end time.
        Thread.sleep(400);
        assertNull(cache.get("group", "key"));
        assertEquals("other value", cache.get("other", "key"));
        cache.remove("other", "key");
        assertNull(cache.get("other", "key"));
        // Putting a null value throws InvalidEntryException.
        assertThrows(InvalidEntryException.class, () -> cache.put("group", "key", null));
    }
}
