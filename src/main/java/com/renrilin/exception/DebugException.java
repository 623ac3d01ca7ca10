/*
 * Checked exception whose varargs constructors append the parameters to the message: "bad id" with
 * 7 and "x" gives "bad id[7, x]".
 */
package com.renrilin.exception;

import java.util.Arrays;

/**
 * A checked exception whose message carries the values that help to debug it.
 */
public class DebugException extends Exception {

    private static final long serialVersionUID = 1L;

    public DebugException(String msg) {
        super(msg);
    }

    public DebugException(Throwable cause) {
        super(cause);
    }

    public DebugException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * A call with a String and one Throwable binds to the (msg, cause) constructor instead, so the
     * cause is kept.
     */
    public DebugException(String msg, Object... params) {
        super(msg + Arrays.toString(params));
    }

    public DebugException(String msg, Throwable cause, Object... params) {
        super(msg + Arrays.toString(params), cause);
    }
}
