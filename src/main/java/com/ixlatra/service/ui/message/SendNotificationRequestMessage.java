/*
 * Asks the authority to send one notification by a chosen delivery method, with named parameters
 * for its contents. The parameters are copied into a HashMap the message holds.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.CPConstant;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the authority to send a notification.
 */
public class SendNotificationRequestMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = -320948402168584974L;

    private CPConstant.Notification notification;

    private CPConstant.DeliveryMethod deliveryMethod;

    /**
     * A concrete HashMap, a Serializable class, instead of a plain Map.
     */
    private HashMap<CPConstant.NotificationParams, Object> params;

    public SendNotificationRequestMessage() {
    }

    /**
     * @param params the values must be Serializable
     */
    public SendNotificationRequestMessage(CPConstant.Notification notification, CPConstant.DeliveryMethod deliveryMethod,
                                          Map<CPConstant.NotificationParams, Object> params) {
        this.notification = notification;
        this.deliveryMethod = deliveryMethod;
        // Copies the caller's map, so later changes to it do not reach the message; a null map
        // throws NullPointerException here.
        this.params = new HashMap<CPConstant.NotificationParams, Object>(params);
    }

    public CPConstant.Notification getNotification() {
        return notification;
    }

    public CPConstant.DeliveryMethod getDeliveryMethod() {
        return deliveryMethod;
    }

    /**
     * Returns the held map itself, so changes made through it alter the message.
     */
    public Map<CPConstant.NotificationParams, Object> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return super.toString() + "[notification=" + notification + ", deliveryMethod=" + deliveryMethod + ", params=" + params + "]";
    }
}
