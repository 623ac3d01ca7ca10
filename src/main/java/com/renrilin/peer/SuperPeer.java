package com.renrilin.peer;

/**
 * An agent that makes its peer a super peer: sessions that name another peer as their target are
 * proxied on to it.
 */
public interface SuperPeer extends IPeerAgent {

    long getSuperPeerId();
}
