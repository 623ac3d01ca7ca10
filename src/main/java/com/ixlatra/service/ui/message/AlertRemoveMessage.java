/*
 * Request naming one alert by its id for removal.
 */
package com.ixlatra.service.ui.message;

/**
 * Removes an alert.
 */
public class AlertRemoveMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = 4215194034505057012L;

    /**
     * Stored as given with no check; null after the no-argument constructor.
     */
    private String id;

    public AlertRemoveMessage() {
    }

    public AlertRemoveMessage(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return super.toString() + "[id=" + id + "]";
    }
}
