package com.renrilin.messaging.message;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.Session;
import com.renrilin.utils.UniqueId;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Base of all messages. The body is the Java serialized message; fromBytes reads it and copies
 * the fields in with fromObject. The remote id defaults to the class's serialVersionUID.
 * Requests get a new request id; a reply takes the id of the request it answers.
 */
public abstract class Message implements IMessage, Serializable {

    private static final long serialVersionUID = -1093520380237419622L;

    /**
     * The classes a body may hold: the program's own and the JDK's java.* ones; any other class
     * is refused before an object of it is made.
     */
    private static final ObjectInputFilter BODY_CLASSES = ObjectInputFilter.Config.createFilter("com.ixlatra.**;com.renrilin.**;java.**;!*");

    private transient Session session;

    private long requestId;

    protected Message() {
        if (this instanceof IRequestMessage) {
            requestId = UniqueId.generateId();
        }
    }

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    /**
     * @return this request's id, the id of the request this message answers, or 0
     */
    public long getRequestId() {
        return requestId;
    }

    public long getRemoteId() {
        return ObjectStreamClass.lookup(getClass()).getSerialVersionUID();
    }

    public byte[] toBytes() throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
        }
        return bytes.toByteArray();
    }

    public void fromBytes(byte[] bytes) throws IOException {
        final Object o;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            in.setObjectInputFilter(BODY_CLASSES);
            o = in.readObject();
        } catch (ClassNotFoundException e) {
            throw new InvalidObjectException("Unknown class in message body: " + e.getMessage());
        }
        if (o == null || o.getClass() != getClass()) {
            throw new InvalidObjectException("Body of " + getClass().getName() + " holds " + (o == null ? null : o.getClass().getName()));
        }
        requestId = ((Message) o).requestId;
        fromObject(o);
    }

    /**
     * Copies the serialized fields of the subclasses from a deserialized copy of this message.
     */
    public void fromObject(Object o) {
        for (Class<?> c = getClass(); c != Message.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                    try {
                        f.setAccessible(true);
                        f.set(this, f.get(o));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException("Unable to copy " + f, e);
                    }
                }
            }
        }
    }

    /**
     * Sends the response on this message's session as the answer to this message.
     */
    public void reply(IMessage response) throws MessageException {
        if (session == null) {
            throw new MessageException("No session to reply on: " + this);
        }
        if (response instanceof Message) {
            ((Message) response).requestId = requestId;
        }
        session.sendMessage(response);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[requestId=" + requestId + "]";
    }
}
