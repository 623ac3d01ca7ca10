package com.renrilin.messaging;

/**
 * A network end point: a host name or address and a port.
 */
public interface ILocation {

    String getAddress();

    int getPort();

    /**
     * The "address:port" form.
     */
    String getFullAddress();
}
