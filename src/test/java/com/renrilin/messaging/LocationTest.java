/*
 * Checks that Location splits "host:port", lowercases the host, and keeps the earlier port when it
 * is given an address without one. Two locations are equal, with equal hash codes, when the host
 * (case ignored) and the port match.
 */
package com.renrilin.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class LocationTest {

    @Test
    void parsesHostAndPortAndComparesByBoth() {
        final Location location = new Location("Example.com", 80);
        location.setAddress("example.com:4242");
        // The host is lowercased and the port from the string replaces the constructor's 80.
        assertEquals("example.com", location.getAddress());
        assertEquals(4242, location.getPort());
        // Without a port in the string, the earlier 4242 stays.
        location.setAddress("other.com");
        assertEquals("other.com:4242", location.getFullAddress());

        assertEquals(new Location("HOST:1"), new Location("host", 1));
        assertEquals(new Location("host:1").hashCode(), new Location("HOST", 1).hashCode());
        assertNotEquals(new Location("host:1"), new Location("host:2"));
        // The constructor throws on a non-numeric port, whereas getValidLocation returns null.
        assertThrows(NumberFormatException.class, () -> new Location("host:http"));

        // ensurePort appends the default only when the address has no port.
        assertEquals("host:443", Location.ensurePort("host", 443));
        assertEquals("host:80", Location.ensurePort("host:80", 443));
        assertEquals(new Location("host", 80), Location.getValidLocation("host:80"));
        assertNull(Location.getValidLocation("host"));
        // 99999 is above the 65535 TCP port limit, so it is refused just like a missing or
        // non-numeric port.
        assertNull(Location.getValidLocation("host:99999"));
        assertNull(Location.getValidLocation("host:x"));
    }
}
