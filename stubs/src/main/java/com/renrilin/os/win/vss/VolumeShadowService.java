/*
 * Plain stand-in for the Windows Volume Shadow Copy Service, which copies open files on Windows.
 * These machines have no Windows: the service is never available and there is nothing to clean up.
 */
package com.renrilin.os.win.vss;

public class VolumeShadowService {

    private static final VolumeShadowService instance = new VolumeShadowService();

    public static VolumeShadowService getInstance() {
        return instance;
    }

    public boolean isAvailable() {
        return false;
    }

    /** Removes the shadow copies this service made; there are none. */
    public void cleanup() {
    }
}
