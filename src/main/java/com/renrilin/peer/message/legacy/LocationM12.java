/*
 * Copies host and port out of any ILocation when built, so later changes to that location do not
 * reach it; getFullAddress and toString give the address, a colon and the port.
 */
package com.renrilin.peer.message.legacy;

import com.renrilin.messaging.ILocation;

import java.io.Serializable;

/**
 * Host and port as the legacy (M12) identifier messages carry them.
 */
public class LocationM12 implements ILocation, Serializable {

    private static final long serialVersionUID = -1090231910975933142L;

    private final String address;

    private final int port;

    public LocationM12(ILocation location) {
        this.address = location.getAddress();
        this.port = location.getPort();
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public String getFullAddress() {
        // address is a String, so the char is joined as text and is not added to port as a number.
        return address + ':' + port;
    }

    @Override
    public String toString() {
        return getFullAddress();
    }
}
