package com.renrilin.backup.event;

/**
 * The engine ran out of memory; the service dumps its state and restarts.
 */
public class OutOfMemoryEvent implements IBackupEvent {

    private final Object source;

    private final OutOfMemoryError outOfMemoryError;

    private final String message;

    /**
     * @param source  what was running when memory ran out
     * @param message what it was doing
     */
    public OutOfMemoryEvent(Object source, OutOfMemoryError outOfMemoryError, String message) {
        this.source = source;
        this.outOfMemoryError = outOfMemoryError;
        this.message = message;
    }

    public Object getSource() {
        return source;
    }

    public OutOfMemoryError getOutOfMemoryError() {
        return outOfMemoryError;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "OutOfMemoryEvent[message=" + message + ", source=" + source + "]";
    }
}
