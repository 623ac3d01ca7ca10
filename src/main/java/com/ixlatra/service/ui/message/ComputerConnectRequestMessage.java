/*
 * Request naming one computer by its guid to connect to.
 */
package com.ixlatra.service.ui.message;

/**
 * Asks to connect to a computer.
 */
public class ComputerConnectRequestMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = 1372946687553529337L;

    /**
     * A primitive long, so it is 0 after the no-argument constructor rather than null.
     */
    private long guid;

    public ComputerConnectRequestMessage() {
    }

    public ComputerConnectRequestMessage(long guid) {
        this.guid = guid;
    }

    public long getGuid() {
        return guid;
    }

    @Override
    public String toString() {
        return super.toString() + "[guid=" + guid + "]";
    }
}
