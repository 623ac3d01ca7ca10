package com.ixlatra.jna.types;

import java.nio.charset.Charset;

/**
 * A C struct utsname as filled by uname(2): NUL-padded char arrays of one fixed length, in the
 * order sysname, nodename, release, version, machine.
 */
public class Utsname {

    private static final int VERSION_FIELD = 3;

    private final String version;

    public Utsname(byte[] struct, int fieldLength) {
        this.version = field(struct, VERSION_FIELD, fieldLength);
    }

    public String getVersion() {
        return this.version;
    }

    private static String field(byte[] struct, int index, int fieldLength) {
        final int start = index * fieldLength;
        int end = start;
        while (end < start + fieldLength && struct[end] != 0) {
            end++;
        }
        return new String(struct, start, end - start, Charset.defaultCharset());
    }
}
