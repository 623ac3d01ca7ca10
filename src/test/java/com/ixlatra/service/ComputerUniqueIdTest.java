/*
 * Checks that a ComputerUniqueId made on an empty conf folder reports origin "new". After save, a
 * second instance on the same config must read back the same guid, username, key type and private
 * key, with an origin starting "file". After clean(true), the next instance must get a different
 * guid.
 */
package com.ixlatra.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.config.ServiceConfig;
import com.renrilin.backup.SecurityKeyType;
import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ComputerUniqueIdTest {

    @TempDir
    File conf;

    @Test
    void guidIsMadeOnceAndComesBackOnTheNextStart() {
        ServiceConfig config = new ServiceConfig(null, conf);
        ComputerUniqueId first = new ComputerUniqueId(config);
        assertEquals("new", first.getOrigin());
        PrivateKey key = new PrivateKey();
        first.save("bob", "org", SecurityKeyType.CustomKey, key, null);

        ComputerUniqueId next = new ComputerUniqueId(config);
        assertEquals(first.getGuid(), next.getGuid());
        assertTrue(next.getOrigin().startsWith("file"));
        assertEquals("bob", next.getUsername());
        assertEquals(SecurityKeyType.CustomKey, next.getSecurityKeyType());
        // Keys are compared through encode, so equal encodings count as the same key.
        assertEquals(key.encode(), next.getPrivateKey().encode());

        next.clean(true);
        assertNotEquals(first.getGuid(), new ComputerUniqueId(config).getGuid());
    }
}
