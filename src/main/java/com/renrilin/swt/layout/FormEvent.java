/*
 * Three kinds of event a form sends to its FormEvent.Listener, each carrying as its EventObject
 * source the object it came from. Listener has one handleEvent overload per kind, so a listener
 * implements all three.
 */
package com.renrilin.swt.layout;

import com.renrilin.event.IEvent;

import java.util.EventObject;

/**
 * What a form tells its listener: a field was modified (the source is the field), the form was
 * submitted or cancelled.
 */
public abstract class FormEvent extends EventObject implements IEvent {

    private static final long serialVersionUID = 1L;

    protected FormEvent(Object source) {
        super(source);
    }

    public interface Listener {

        void handleEvent(SubmitEvent event);

        void handleEvent(ModifyEvent event);

        void handleEvent(CancelEvent event);
    }

    public static class SubmitEvent extends FormEvent {

        private static final long serialVersionUID = 1L;

        public SubmitEvent(Object source) {
            super(source);
        }
    }

    /**
     * Sent by GridFormBuilder's text and password inputs, with the edited widget as the source.
     */
    public static class ModifyEvent extends FormEvent {

        private static final long serialVersionUID = 1L;

        public ModifyEvent(Object source) {
            super(source);
        }
    }

    public static class CancelEvent extends FormEvent {

        private static final long serialVersionUID = 1L;

        public CancelEvent(Object source) {
            super(source);
        }
    }
}
