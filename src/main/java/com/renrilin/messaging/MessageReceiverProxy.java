/*
 * Routing happens in two steps on every message. receiveMessage chooses the receiver from the
 * default target or the session's context for the message's request id. deliver then finds the
 * method by walking the message's type hierarchy and invokes it. Nothing is cached, so the
 * reflective lookup is repeated for each message.
 */
package com.renrilin.messaging;

import com.renrilin.messaging.message.Message;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Logger;

/**
 * Hands each message to the public receiveMessage method of an application object whose parameter
 * type fits the message best (its class, then each superclass, with their interfaces). A
 * response goes to the proxy target its request was sent with, if there is one, else to the
 * default target.
 */
public class MessageReceiverProxy implements IMessageReceiver {

    private static final Logger log = Logger.getLogger(MessageReceiverProxy.class.getName());

    /**
     * Read once into a local per message, so a concurrent setTarget never changes the receiver
     * halfway through a delivery; volatile makes the new target visible to the worker threads.
     */
    private volatile Object target;

    public MessageReceiverProxy() {
    }

    public MessageReceiverProxy(Object target) {
        this.target = target;
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    public void receiveMessage(IMessage message) {
        Object receiver = target;
        final Session session = message.getSession();
        // Only a Message carries a request id, and 0 marks a message that is neither a request nor
        // a reply, so no context is looked up for it.
        if (session != null && message instanceof Message && ((Message) message).getRequestId() != 0) {
            final Session.MessageContext context = session.getMessageContext(((Message) message).getRequestId());
            // Falls back to the default target when the session has no context for the id or the
            // context names no proxy target.
            if (context != null && context.getMessageReceiverProxyTarget() != null) {
                receiver = context.getMessageReceiverProxyTarget();
            }
        }
        if (receiver == null) {
            log.warning("No target for " + message + ", " + session);
            return;
        }
        deliver(receiver, message);
    }

    /**
     * Calls the receiver's receiveMessage method that fits the message best.
     */
    public static void deliver(Object receiver, IMessage message) {
        final Method method = findMethod(receiver.getClass(), message.getClass());
        // With no fitting method the message is logged and dropped, not thrown.
        if (method == null) {
            log.warning("No receiveMessage(" + message.getClass().getName() + ") on " + receiver.getClass().getName());
            return;
        }
        try {
            // getMethod only returns public methods, but invoking one declared in a non-public
            // class still fails the access check without this.
            method.setAccessible(true);
            method.invoke(receiver, message);
        } catch (InvocationTargetException e) {
            final Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException("receiveMessage failed for " + message, cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Unable to call " + method, e);
        }
    }

    private static Method findMethod(Class<?> receiverType, Class<?> messageType) {
        // For a class B extends A implements I, where A implements J, the order tried is B, I, A,
        // J, and the first hit wins; only interfaces declared directly on each class are tried,
        // not their superinterfaces.
        for (Class<?> c = messageType; c != null; c = c.getSuperclass()) {
            Method m = getMethod(receiverType, c);
            for (int i = 0; m == null && i < c.getInterfaces().length; i++) {
                m = getMethod(receiverType, c.getInterfaces()[i]);
            }
            if (m != null) {
                return m;
            }
        }
        return null;
    }

    private static Method getMethod(Class<?> receiverType, Class<?> parameterType) {
        try {
            // Needs an exact parameter type match, so a method taking a supertype is found only
            // when the walk reaches that type.
            return receiverType.getMethod("receiveMessage", parameterType);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
