package com.ixlatra.jna;

/**
 * Solaris: struct utsname fields are 257 chars (SYS_NMLN).
 */
public class SolarisPlatform extends Platform {

    public SolarisPlatform() {
        super(257);
    }
}
