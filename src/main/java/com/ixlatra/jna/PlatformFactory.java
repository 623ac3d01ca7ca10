/*
 * Chooses a native Platform implementation from the operating system reported by SystemProperties,
 * and returns null when no implementation applies. The Solaris and OpenSolaris getters go through
 * SolarisUtils.getOSVersion. That method calls getPlatform and reads the version string from
 * uname, so these getters can succeed only on Solaris.
 */
package com.ixlatra.jna;

import com.renrilin.utils.Os;
import com.renrilin.utils.OsVersion;
import com.renrilin.utils.SystemProperties;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Factory to return a Platform implementation based on the current operating
 * system.
 */
public class PlatformFactory {
    private static final Logger log = Logger.getLogger(PlatformFactory.class.getName());

    /**
     * Retrieves a platform
     * 
     * @return the Platform or null if the current platform is not supported
     */
    public static Platform getPlatform() {
        final Os os = SystemProperties.getOs();
        // Any OS other than Linux, Macintosh or Solaris falls out of the switch to the null
        // return.
        switch (os) {
        case Linux:
            return new LinuxPlatform();
        case Macintosh:
            return new DarwinPlatform();
        case Solaris:
            return new SolarisPlatform();
        }
        return null;
    }

    public static LinuxPlatform getLinuxPlatform() {
        return SystemProperties.getOs() == Os.Linux ? new LinuxPlatform() : null;
    }

    public static SolarisPlatform getSolarisPlatform() {
        SolarisPlatform rv = null;
        // A PlatformException while reading the version is logged at INFO and yields null, the
        // same result as a non-matching OS.
        try {
            if (SolarisUtils.getOSVersion(SystemProperties.getOs()).equals(OsVersion.Solaris)) {
                rv = new SolarisPlatform();
            }
        } catch (final PlatformException pe) {
            log.log(Level.INFO, "Exception determining Solaris version", pe);
        }
        return rv;
    }

    public static OpenSolarisPlatform getOpenSolarisPlatform() {
        OpenSolarisPlatform rv = null;
        try {
            if (SolarisUtils.getOSVersion(SystemProperties.getOs()).equals(OsVersion.OpenSolaris)) {
                rv = new OpenSolarisPlatform();
            }
        } catch (final PlatformException pe) {
            log.log(Level.INFO, "Exception determining Solaris version", pe);
        }
        return rv;
    }
}
