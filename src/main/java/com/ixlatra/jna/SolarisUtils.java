package com.ixlatra.jna;

import com.ixlatra.jna.types.Utsname;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsVersion;

import java.util.logging.Logger;

public class SolarisUtils {

    private static final Logger log = Logger.getLogger(SolarisUtils.class.getName());

    /**
     * Get the Solaris OS version details.
     *
     * @param os
     *            of type Os
     * @return the OS Version type for the OS, or Other if not Solaris
     * @throws PlatformException
     */
    public static OsVersion getOSVersion(final Os os) throws PlatformException {
        if (os != Os.Solaris) {
            return OsVersion.Other;
        }

        // On Solaris, getPlatform returns a SolarisPlatform, whose uname is used here.
        final Platform platform = PlatformFactory.getPlatform();
        final Utsname rv = platform.uname();

        // Lowercasing makes the prefix checks case-insensitive. Only an "snv" prefix gives
        // OpenSolaris; "generic" and any unrecognised string both give Solaris.
        final String version = rv.getVersion().toLowerCase();
        if (version.startsWith("snv")) {
            log.info("Detected OpenSolaris");
            return OsVersion.OpenSolaris;
        } else if (version.startsWith("generic")) {
            log.info("Detected generic Solaris");
            return OsVersion.Solaris;
        } else {
            log.info("Unexpected version string: " + version + ", returning generic Solaris");
            return OsVersion.Solaris;
        }
    }
}
