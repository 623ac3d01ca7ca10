package com.renrilin.config;

import com.renrilin.event.IListener;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.utils.LangUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One setting: its value, or the default it was made with. A change of value is told to the
 * listeners, each with a new instance of the event class it registered for. A copy made by
 * serialization (settings sent in a message) has the value and no listeners.
 */
public class ConfigItem<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final T defaultValue;

    private volatile T value;

    private volatile boolean locked;

    private transient List<Registration> registrations = new CopyOnWriteArrayList<Registration>();

    public ConfigItem() {
        this(null);
    }

    public ConfigItem(T defaultValue) {
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    public T getValue() {
        return this.value;
    }

    public T getDefaultValue() {
        return this.defaultValue;
    }

    /**
     * The same as getValue.
     */
    public T get() {
        return getValue();
    }

    /**
     * The same as setValue.
     */
    public void set(T value) {
        setValue(value);
    }

    /**
     * @return true if the settings file marks this setting locked (locked="true"): it was set for
     *         this computer from elsewhere and is not to be changed by the program
     */
    public boolean isLocked() {
        return this.locked;
    }

    void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Stores the value; the listeners hear of it only when it is not equal to the old one.
     */
    public void setValue(T value) {
        final T old = this.value;
        this.value = value;
        if (!LangUtils.equals(old, value)) {
            for (Registration r : this.registrations) {
                final AConfigItemModifiedEvent event;
                try {
                    event = r.eventClass.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new DebugRuntimeException("Unable to create " + r.eventClass.getName(), e);
                }
                r.listener.handleEvent(event);
            }
        }
    }

    public void addListener(IListener listener, Class<? extends AConfigItemModifiedEvent> eventClass) {
        this.registrations.add(new Registration(listener, eventClass));
    }

    /**
     * Removes every registration of the listener.
     */
    public void removeListener(IListener listener) {
        this.registrations.removeIf(r -> r.listener == listener);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        this.registrations = new CopyOnWriteArrayList<Registration>();
    }

    @Override
    public String toString() {
        return String.valueOf(this.value);
    }

    private static class Registration {
        final IListener listener;
        final Class<? extends AConfigItemModifiedEvent> eventClass;

        Registration(IListener listener, Class<? extends AConfigItemModifiedEvent> eventClass) {
            this.listener = listener;
            this.eventClass = eventClass;
        }
    }
}
