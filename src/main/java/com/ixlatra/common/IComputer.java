package com.ixlatra.common;

/**
 * A computer of the social network.
 */
public interface IComputer {

    /**
     * Why a computer is not connected.
     */
    enum DisconnectedCode {
        NONE, NEW_VERSION, OLD_VERSION, NOT_AUTHORIZED, UNREACHABLE
    }
}
