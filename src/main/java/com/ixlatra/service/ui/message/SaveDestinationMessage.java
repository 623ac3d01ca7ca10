/*
 * Sends a destination's ComputerConfig and the destination Computer together, so the service can
 * save both the settings and the destination from one request.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ComputerConfig;

/**
 * Saves a destination's settings, and the destination computer itself (to use it or not).
 */
public class SaveDestinationMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = 3916320222046521517L;

    private ComputerConfig config;

    private Computer destination;

    public SaveDestinationMessage() {
    }

    public SaveDestinationMessage(ComputerConfig config, Computer destination) {
        this.config = config;
        this.destination = destination;
    }

    /**
     * Returns the config object itself, not a copy.
     */
    public ComputerConfig getConfig() {
        return config;
    }

    public Computer getDestination() {
        return destination;
    }

    /**
     * Prints both objects through their own toString.
     */
    @Override
    public String toString() {
        return super.toString() + "[config=" + config + ", destination=" + destination + "]";
    }
}
