/*
 * Plain stand-in for the macOS Spotlight metadata service, reached only on a Mac, which these
 * machines are not: Spotlight is never available and flags no folder as excluded from backup.
 */
package com.renrilin.os.mac.spotlight;

public class Spotlight {

    private static final Spotlight instance = new Spotlight();

    public static Spotlight getInstance() {
        return instance;
    }

    public boolean isSpotlightAvailable() {
        return false;
    }

    /** @return whether the folder carries the Time Machine exclusion flag; none does here */
    public boolean isExcludedFromBackup(String safePath) {
        return false;
    }
}
