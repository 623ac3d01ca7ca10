package com.renrilin.exception;

import java.util.Arrays;

/**
 * An unchecked exception whose message carries the values that help to debug it.
 */
public class DebugRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DebugRuntimeException(String msg) {
        super(msg);
    }

    public DebugRuntimeException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public DebugRuntimeException(String msg, Object... params) {
        super(msg + Arrays.toString(params));
    }

    public DebugRuntimeException(String msg, Throwable cause, Object... params) {
        super(msg + Arrays.toString(params), cause);
    }
}
