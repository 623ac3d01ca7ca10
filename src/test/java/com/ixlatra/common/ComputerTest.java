/*
 * Round-trips a fully populated Computer through its property string and checks that each field
 * comes back, including how the name and the address are split or changed on the way.
 */
package com.ixlatra.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.crypto.MD5Value;
import org.junit.jupiter.api.Test;

class ComputerTest {

    @Test
    void readsBackItsPropertyString() {
        Computer c = new Computer(7L, "Laptop, upstairs", 3, false, false, true, true, true, true);
        c.setAddress("10.0.0.5:4242");
        c.setOfferedBytesOnTarget(1234L);
        // The pipe in the backup code must come back unchanged.
        c.setBackupCode("B|C");
        c.setPrivateKeyChecksum(new MD5Value(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 }));
        c.setParentGuid(5L);
        c.setPublicAddress("1.2.3.4:4243");
        c.setDisconnectedCode(IComputer.DisconnectedCode.OLD_VERSION);
        c.setReconnectTime(99L);

        // The property strings are compared first, so a field lost in the round trip fails the
        // test even if no assertion below names it.
        Computer back = Computer.fromProperty(c.toProperty());

        assertEquals(c.toProperty(), back.toProperty());
        // The comma in the name is gone after the round trip.
        assertEquals("Laptop upstairs", back.getName());
        // The address set as host:port comes back split into address and port.
        assertEquals("10.0.0.5", back.getAddress());
        assertEquals(4242, back.getPort());
        assertEquals(c.getConnectedTimeInMillis(), back.getConnectedTimeInMillis());
        assertEquals("B|C", back.getBackupCode());
        assertEquals(c.getPrivateKeyChecksum(), back.getPrivateKeyChecksum());
        assertEquals(Long.valueOf(5L), back.getParentGuid());
        assertEquals("1.2.3.4:4243", back.getPublicAddress());
        assertEquals(IComputer.DisconnectedCode.OLD_VERSION, back.getDisconnectedCode());
        assertEquals(99L, back.getReconnectTime());
        assertTrue(back.isOwn() && back.isSource() && back.isTarget() && back.isAvailableTarget());
        // equal by address and port, as RemotePeer compares a Computer with a PeerLocation
        assertEquals(back.getLocation(), back);
    }
}
