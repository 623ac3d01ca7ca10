/*
 * Checks that the computer name is not empty and, only on Linux with an executable /sbin/ifconfig,
 * that the ifconfig output includes the loopback address.
 */
package com.renrilin.net;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;

import org.junit.jupiter.api.Test;

class NetworkTest {

    @Test
    void reportsThisMachinesNetwork() {
        assertFalse(Network.getComputerName().isEmpty());
        // assumeTrue skips the rest of the test on other machines instead of failing it.
        assumeTrue(SystemProperties.isOs(Os.Linux) && new File("/sbin/ifconfig").canExecute());
        // the command's whole output is collected before ifconfig() returns
        assertTrue(Network.ifconfig().contains("127.0.0.1"));
    }
}
