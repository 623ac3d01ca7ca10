/*
 * Holds the five log file settings as an immutable value; each field is set once by the
 * constructor, so changing one setting means building a new instance from the old one's getters.
 * Equality and hash use all five fields.
 */
package com.renrilin.logging;

import java.util.logging.Level;

/**
 * The settings of a java.util.logging FileHandler: file name pattern, size limit per file in bytes,
 * number of files, append or start afresh, and the lowest level written.
 */
public class FileHandlerParams {

    private final String pattern;

    private final int limit;

    private final int count;

    private final boolean append;

    private final Level level;

    /**
     * Stores the arguments exactly as given, without range or null checks, so a limit of 0 or a
     * null level is kept as it is.
     */
    public FileHandlerParams(String pattern, int limit, int count, boolean append, Level level) {
        this.pattern = pattern;
        this.limit = limit;
        this.count = count;
        this.append = append;
        this.level = level;
    }

    public String getPattern() {
        return this.pattern;
    }

    public int getLimit() {
        return this.limit;
    }

    public int getCount() {
        return this.count;
    }

    public boolean isAppend() {
        return this.append;
    }

    public Level getLevel() {
        return this.level;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FileHandlerParams)) {
            return false;
        }
        final FileHandlerParams p = (FileHandlerParams) o;
        // Primitive fields are compared with ==, while pattern and level use Objects.equals, so
        // two nulls count as equal.
        return this.limit == p.limit && this.count == p.count && this.append == p.append
                && java.util.Objects.equals(this.pattern, p.pattern) && java.util.Objects.equals(this.level, p.level);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal instances always hash alike.
        return java.util.Objects.hash(this.pattern, this.limit, this.count, this.append, this.level);
    }

    @Override
    public String toString() {
        return "FileHandlerParams[pattern=" + this.pattern + ", limit=" + this.limit + ", count=" + this.count + ", append="
                + this.append + ", level=" + this.level + "]";
    }
}
