/*
 * Plain stand-in for a macOS Spotlight query (MDQuery), reached only on a Mac, which these
 * machines are not: the query keeps its expression and finds nothing.
 */
package com.renrilin.os.mac.spotlight;

import java.util.ArrayList;
import java.util.List;

public class SpotlightQuery {

    private final String expression;

    public SpotlightQuery(String expression) {
        this.expression = expression;
    }

    /** @return the paths of the items the expression matches; none here */
    public List<String> executeQueryWithResults() {
        return new ArrayList<String>();
    }

    public void stopQuery() {
    }

    public void release() {
    }

    @Override
    public String toString() {
        return "SpotlightQuery[" + expression + "]";
    }
}
