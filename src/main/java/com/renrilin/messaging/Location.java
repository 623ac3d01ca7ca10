package com.renrilin.messaging;

import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.util.Locale;

/**
 * A mutable host and port. Two locations are equal when their addresses (ignoring case) and ports
 * match, whatever their subclass.
 */
public class Location implements ILocation, Serializable {

    private static final long serialVersionUID = -3394587437561148239L;

    private String address;

    private int port;

    public Location() {
    }

    /**
     * @param address "host" or "host:port"
     * @throws NumberFormatException if the port part is not a number
     */
    public Location(String address) {
        setAddress(address);
    }

    public Location(String address, int port) {
        this.address = address;
        this.port = port;
    }

    public Location(ILocation location) {
        this(location.getAddress(), location.getPort());
    }

    /**
     * Gives the address with ":port" appended unless it already names a port.
     */
    public static String ensurePort(String address, int port) {
        if (address == null || address.indexOf(':') >= 0) {
            return address;
        }
        return address + ':' + port;
    }

    /**
     * @return the location for "host:port", or null unless the host is set and the port is 1-65535
     */
    public static Location getValidLocation(String address) {
        if (!LangUtils.hasValue(address)) {
            return null;
        }
        try {
            final Location location = new Location(address.trim());
            if (LangUtils.hasValue(location.address) && location.port > 0 && location.port <= 0xFFFF) {
                return location;
            }
        } catch (NumberFormatException e) {
            // not a valid location
        }
        return null;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Accepts "host" (the port is kept) or "host:port" (both are set).
     * 
     * @throws NumberFormatException if the port part is not a number
     */
    public void setAddress(String address) {
        final int colon = address != null ? address.lastIndexOf(':') : -1;
        if (colon >= 0) {
            port = Integer.parseInt(address.substring(colon + 1).trim());
            this.address = address.substring(0, colon).trim();
        } else {
            this.address = address;
        }
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getFullAddress() {
        return address + ':' + port;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Location)) {
            return false;
        }
        final Location other = (Location) o;
        return port == other.port && LangUtils.equalsIgnoreCase(address, other.address);
    }

    @Override
    public int hashCode() {
        return 31 * port + (address != null ? address.toLowerCase(Locale.ROOT).hashCode() : 0);
    }

    @Override
    public String toString() {
        return getFullAddress();
    }
}
