package com.renrilin.peer;

import com.renrilin.messaging.Location;

/**
 * An agent that knows where other peers can reach this peer through a reflector.
 */
public interface Reflector extends IPeerAgent {

    Location getExternalLocation();
}
