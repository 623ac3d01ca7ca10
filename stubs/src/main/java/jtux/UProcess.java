/*
 * Stand-in for jtux.UProcess of Jtux, a Java binding of the POSIX calls that is not on Maven
 * Central. Only the resource-limit record and getrlimit are here, and they give the real values:
 * getrlimit calls the C library through JNA.
 */
package jtux;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Structure;

public class UProcess {

    /** The POSIX struct rlimit: the soft (current) and hard (maximum) limit. */
    @Structure.FieldOrder({ "rlim_cur", "rlim_max" })
    public static class s_rlimit extends Structure {
        public long rlim_cur;
        public long rlim_max;
    }

    private interface LibC extends Library {
        int getrlimit(int resource, s_rlimit rlp);
    }

    private static final LibC libc = Native.load("c", LibC.class);

    /** Fills rlp with the limits of the given resource (an RLIMIT_ number of this OS). */
    public static void getrlimit(int resource, s_rlimit rlp) {
        if (libc.getrlimit(resource, rlp) != 0) {
            throw new IllegalStateException("getrlimit(" + resource + ") failed, errno " + Native.getLastError());
        }
    }
}
