package com.ixlatra.common.alert;

import java.io.Serializable;

/**
 * Something the user should see, kept in the service's AlertModel (and shown by the UI) or sent
 * to the authority. Alerts travel in messages, so they are Serializable.
 */
public interface IAlert extends Serializable {

    /**
     * @return the key the alert is kept under: two alerts with the same guid are the same alert
     */
    String getGuid();

    /**
     * @return true once the alert should no longer be shown; AlertModel.cleanup drops it then
     */
    boolean isExpired();
}
