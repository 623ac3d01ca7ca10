package com.renrilin.utils;

/**
 * A list of path patterns, e.g. the backup excludes.
 */
public interface IPatternList {

    /** @return true if any pattern of the list matches the whole path */
    boolean match(String path);
}
