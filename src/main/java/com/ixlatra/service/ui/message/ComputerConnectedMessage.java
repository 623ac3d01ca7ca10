/*
 * Event carrying the guid of the computer that connected, boxed to Long as the value of
 * ValueMessage.
 */
package com.ixlatra.service.ui.message;

/**
 * A computer connected.
 */
public class ComputerConnectedMessage extends ValueMessage<Long> {

    private static final long serialVersionUID = 2548408815752290364L;

    public ComputerConnectedMessage() {
    }

    public ComputerConnectedMessage(long guid) {
        super(guid);
    }
}
