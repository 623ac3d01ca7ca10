/*
 * Stand-in for com.jniwrapper.FunctionExecutionException of JNIWrapper (TeamDev), a commercial
 * library that is not on Maven Central: the error a failed native function call throws. Nothing on
 * these machines calls native code through JNIWrapper, so nothing throws it.
 */
package com.jniwrapper;

public class FunctionExecutionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FunctionExecutionException(String message) {
        super(message);
    }
}
