/*
 * Carries a notification request to the authority in three serializable fields: which
 * notification, the delivery method and a parameter map. The no-argument constructor leaves all
 * three null, and toString prints all three.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.CPConstant;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the authority to send the user a notification, by the given delivery method, filled in with
 * the given parameters.
 */
public class CPCSendNotificationRequestMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 414165746621296979L;

    private CPConstant.Notification notification;
    private CPConstant.DeliveryMethod deliveryMethod;
    private HashMap<CPConstant.NotificationParams, Object> params;

    public CPCSendNotificationRequestMessage() {
    }

    public CPCSendNotificationRequestMessage(CPConstant.Notification notification, CPConstant.DeliveryMethod deliveryMethod,
            Map<CPConstant.NotificationParams, Object> params) {
        this.notification = notification;
        this.deliveryMethod = deliveryMethod;
        // Copies the caller's map into a new HashMap, so later changes to that map don't change
        // the message; a null map stays null rather than becoming empty.
        this.params = (params != null) ? new HashMap<CPConstant.NotificationParams, Object>(params) : null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[notification=" + notification + ", deliveryMethod=" + deliveryMethod + ", params=" + params + "]";
    }
}
