package com.renrilin.lang;

/**
 * Short forms of booleans for log lines.
 */
public final class Bool {

    private Bool() {
    }

    /** @return 't' for true, 'f' for false */
    public static char toChar(boolean b) {
        return b ? 't' : 'f';
    }
}
