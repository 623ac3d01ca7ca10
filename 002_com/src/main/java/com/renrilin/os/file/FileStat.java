package com.renrilin.os.file;

/**
 * Kinds of backed-up file, as stored in the archive's type bytes.
 */
public class FileStat {

    public static final byte TYPE_FILE = 0;

    public static final byte TYPE_DIRECTORY = 1;

    /** A Mac resource fork; it belongs to a file (type 0). */
    public static final byte TYPE_RESOURCE_FORK = 2;

    /** Other metadata stored beside a file (type 0). */
    public static final byte TYPE_METADATA = 3;

    public static boolean isValidType(byte type) {
        return type >= TYPE_FILE && type <= TYPE_METADATA;
    }
}
