package com.ixlatra.jna;

/**
 * Mac OS X: struct utsname fields are 256 chars (_SYS_NAMELEN).
 */
public class DarwinPlatform extends Platform {

    public DarwinPlatform() {
        super(256);
    }
}
