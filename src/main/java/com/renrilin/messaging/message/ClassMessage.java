package com.renrilin.messaging.message;

/**
 * Tells the other end which class a remote id stands for, before the first message of that class.
 */
public class ClassMessage extends Message {

    private static final long serialVersionUID = 4432187935210874903L;

    private long typeId;

    private String typeName;

    public ClassMessage() {
    }

    public ClassMessage(long typeId, Class<?> type) {
        this.typeId = typeId;
        this.typeName = type.getName();
    }

    public long getTypeId() {
        return typeId;
    }

    /**
     * @return the class, or null if it cannot be loaded here
     */
    public Class<?> getType() {
        if (typeName == null) {
            return null;
        }
        try {
            return Class.forName(typeName, false, ClassMessage.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "ClassMessage[typeId=" + typeId + ", type=" + typeName + "]";
    }
}
