package com.ixlatra.jna;

/**
 * Linux (glibc): struct utsname fields are 65 chars (_UTSNAME_LENGTH).
 */
public class LinuxPlatform extends Platform {

    public LinuxPlatform() {
        super(65);
    }
}
