package com.renrilin.os.file;

import com.renrilin.io.FileUtility;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * What a scan reads of a file, without following a symbolic link: whether it exists, its kind,
 * length and modification time. Also the kinds of backed-up file, as stored in the archive's type
 * bytes.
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

    private final File file;

    private final String safePath;

    private final boolean exists;

    private final boolean directory;

    private final boolean symlink;

    /** A device, pipe or socket: nothing to back up. */
    private final boolean special;

    private final long length;

    private final long lastModified;

    private FileStat(File file) {
        this.file = file;
        this.safePath = FileUtility.getSafePath(file);
        BasicFileAttributes attributes;
        try {
            attributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        } catch (IOException e) {
            attributes = null; // gone, or not readable
        }
        this.exists = attributes != null;
        this.directory = exists && attributes.isDirectory();
        this.symlink = exists && attributes.isSymbolicLink();
        this.special = exists && attributes.isOther();
        this.length = exists && attributes.isRegularFile() ? attributes.size() : 0L;
        this.lastModified = exists ? attributes.lastModifiedTime().toMillis() : 0L;
    }

    public static FileStat getFileStat(File file) {
        return new FileStat(file.getAbsoluteFile());
    }

    public static FileStat getFileStat(String path) {
        return getFileStat(new File(path));
    }

    public File getFile() {
        return file;
    }

    public String getSafePath() {
        return safePath;
    }

    public boolean exists() {
        return exists;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isSymlink() {
        return symlink;
    }

    public boolean isSpecialFile() {
        return special;
    }

    public long length() {
        return length;
    }

    public long lastModified() {
        return lastModified;
    }

    /** @return the archive's type byte: TYPE_DIRECTORY or TYPE_FILE */
    public byte getType() {
        return directory ? TYPE_DIRECTORY : TYPE_FILE;
    }

    @Override
    public String toString() {
        return "FileStat[" + safePath + (exists ? "" : ", missing") + (directory ? ", dir" : "") + (symlink ? ", symlink" : "")
                + (special ? ", special" : "") + ", length=" + length + ", lastModified=" + lastModified + "]";
    }
}
