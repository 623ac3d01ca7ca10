package com.renrilin.messaging.ui;

/**
 * The keys a UIServer and its receiver keep in each UI client's Session.
 */
public final class UISession {

    public enum Property {
        /** the client's application code, as it names itself */
        APP_CODE,
        /** the marker interface (a Class) of the messages the client speaks, set by UIServer */
        MESSAGE_TYPE_KEY,
        /** Boolean.TRUE once the client said it is leaving */
        DISCONNECT_NORMALLY
    }

    private UISession() {
    }
}
