/*
 * Holds an unmodifiable copy of regular-expression strings and reports whether any of them matches
 * a whole path. The patterns compile lazily on the first match and are cached in a transient
 * field, so a deserialized list recompiles when next needed. Equality, hash code and text use only
 * the pattern strings.
 */
package com.renrilin.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A list of regular expressions matched against whole paths (forward slashes; a folder's path
 * ends with a slash), e.g. "/home/[^/]+/[.]cache/.+" or "(?i).+[.]tmp".
 */
public class PatternList implements IPatternList, Serializable {

    private static final long serialVersionUID = 1L;

    private final List<String> patterns;

    private transient List<Pattern> compiled;

    public PatternList(Collection<String> patterns) {
        // Copying shields the list from later changes to the caller's collection. A null
        // collection throws here.
        this.patterns = Collections.unmodifiableList(new ArrayList<String>(patterns));
    }

    public List<String> getPatterns() {
        return patterns;
    }

    public boolean match(String path) {
        if (path == null) {
            return false;
        }
        for (Pattern pattern : getCompiled()) {
            // matches() needs the whole path to fit: "(?i).+[.]tmp" accepts "/a/b.TMP", but the
            // pattern "tmp" alone does not match "/a/b.tmp".
            if (pattern.matcher(path).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronized so concurrent first matches compile only once. A malformed pattern throws
     * PatternSyntaxException on the first match, not at construction.
     */
    private synchronized List<Pattern> getCompiled() {
        if (compiled == null) {
            List<Pattern> list = new ArrayList<Pattern>(patterns.size());
            for (String pattern : patterns) {
                list.add(Pattern.compile(pattern));
            }
            compiled = list;
        }
        return compiled;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PatternList && patterns.equals(((PatternList) o).patterns);
    }

    @Override
    public int hashCode() {
        return patterns.hashCode();
    }

    @Override
    public String toString() {
        return "PatternList" + patterns;
    }
}
