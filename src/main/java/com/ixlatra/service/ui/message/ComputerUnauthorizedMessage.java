/*
 * Event carrying the guid of a refused computer, boxed to Long as the value of ValueMessage; it
 * adds no fields.
 */
package com.ixlatra.service.ui.message;

/**
 * A computer was refused.
 */
public class ComputerUnauthorizedMessage extends ValueMessage<Long> {

    private static final long serialVersionUID = 1631223418935420396L;

    public ComputerUnauthorizedMessage() {
    }

    public ComputerUnauthorizedMessage(long guid) {
        super(guid);
    }
}
