package com.ixlatra.jna;

import com.ixlatra.jna.types.Utsname;
import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * Native calls into the C library of the operating system this runs on. Each subclass gives the
 * layout of its system's struct utsname: NUL-padded char arrays of one fixed length.
 */
public abstract class Platform {

    private interface CLibrary extends Library {
        CLibrary INSTANCE = Native.load(com.sun.jna.Platform.C_LIBRARY_NAME, CLibrary.class);

        int uname(byte[] name);
    }

    private final int utsFieldLength;

    protected Platform(int utsFieldLength) {
        this.utsFieldLength = utsFieldLength;
    }

    /**
     * @return the system identification from uname(2)
     * @throws PlatformException if the C library cannot be reached or the call fails
     */
    public Utsname uname() throws PlatformException {
        // Six fields: Linux adds domainname to the five that every system has.
        final byte[] struct = new byte[6 * this.utsFieldLength];
        final int rc;
        try {
            rc = CLibrary.INSTANCE.uname(struct);
        } catch (final LinkageError e) {
            throw new PlatformException("Unable to call uname, " + e, e);
        }
        if (rc < 0) {
            throw new PlatformException("uname failed, errno=" + Native.getLastError());
        }
        return new Utsname(struct, this.utsFieldLength);
    }
}
