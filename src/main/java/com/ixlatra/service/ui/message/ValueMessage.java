/*
 * Base class for messages carrying exactly one value of type T, set by the protected constructor
 * and read by getValue. The no-argument constructor leaves the value null.
 */
package com.ixlatra.service.ui.message;

/**
 * Base of the messages that carry one value.
 */
public abstract class ValueMessage<T> extends ServiceMessage {

    private static final long serialVersionUID = -6440757657601763916L;

    private T value;

    protected ValueMessage() {
    }

    protected ValueMessage(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    @Override
    public String toString() {
        return super.toString() + "[" + value + "]";
    }
}
