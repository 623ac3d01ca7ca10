package com.ixlatra.service.ui.message;

/**
 * Tells that the request of this class has been handled.
 */
public class ActionCompletedMessage extends ValueMessage<Class<?>> {

    private static final long serialVersionUID = -6253007545223464738L;

    public ActionCompletedMessage() {
    }

    public ActionCompletedMessage(Class<?> actionType) {
        super(actionType);
    }
}
