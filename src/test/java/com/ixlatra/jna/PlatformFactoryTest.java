/*
 * Checks, on a Linux host only, that the platform factory hands back a Linux platform whose uname
 * version equals the kernel's own version string, while the Solaris and OpenSolaris lookups come
 * back null and the Solaris version check reports Other.
 */
package com.ixlatra.jna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.renrilin.utils.Os;
import com.renrilin.utils.OsVersion;
import com.renrilin.utils.SystemProperties;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class PlatformFactoryTest {

    @Test
    void reportsThisLinuxHost() throws Exception {
        // assumeTrue skips rather than fails the test on other systems, since the /proc file read
        // below exists only on Linux.
        assumeTrue(SystemProperties.isOs(Os.Linux));
        final Platform platform = PlatformFactory.getPlatform();
        assertInstanceOf(LinuxPlatform.class, platform);
        // uname(2) gives the kernel's version string, the same one /proc shows
        final String version = Files.readString(Path.of("/proc/sys/kernel/version")).trim();
        assertEquals(version, platform.uname().getVersion());
        assertNotNull(PlatformFactory.getLinuxPlatform());
        assertEquals(OsVersion.Other, SolarisUtils.getOSVersion(SystemProperties.getOs()));
        assertNull(PlatformFactory.getSolarisPlatform());
        assertNull(PlatformFactory.getOpenSolarisPlatform());
    }
}
