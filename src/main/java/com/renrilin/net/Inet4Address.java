package com.renrilin.net;

import com.renrilin.utils.LangUtils;

import java.io.IOException;
import java.net.InetAddress;

/**
 * IPv4 address helpers.
 */
public final class Inet4Address {

    private Inet4Address() {
    }

    /**
     * @return the four bytes of a dotted address, or of the IPv4 address a host name resolves to
     * @throws IOException if the address is empty, unknown or not IPv4
     */
    public static byte[] getAddress(String address) throws IOException {
        if (!LangUtils.hasValue(address)) {
            throw new IOException("No address");
        }
        final InetAddress ia = InetAddress.getByName(address);
        if (!(ia instanceof java.net.Inet4Address)) {
            throw new IOException("Not an IPv4 address: " + address);
        }
        return ia.getAddress();
    }
}
