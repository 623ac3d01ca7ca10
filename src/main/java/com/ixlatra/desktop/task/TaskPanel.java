package com.ixlatra.desktop.task;

import com.ixlatra.desktop.interfaces.IModelObserver;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.swt.component.AppComposite;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * A page of the desktop window for one task. Its text id is its class name. The window opens it
 * with the event of getEventClass (onShow) and asks hide before leaving it. What the page asks to
 * be done it sends (sendEvent) to its controllers; widgets inside it hand their own events to
 * listener, which calls this page's handleEvent methods.
 */
public abstract class TaskPanel extends AppComposite implements IModelObserver {

    protected final IListener listener = new Listener(this);

    private final List<IListener> controllers = new CopyOnWriteArrayList<IListener>();

    /**
     * @param nameKey
     *            the skin of the task's button in the window's navigation
     * @param defaultTask
     *            whether the window opens on this task (both for the navigation, which these
     *            screens do not hold)
     */
    public TaskPanel(Composite parent, String nameKey, boolean defaultTask) {
        super(parent, null, SWT.NONE);
        setTextId(getClass().getSimpleName());
    }

    /**
     * The class of the event that opens this page.
     */
    public abstract Class<?> getEventClass();

    /**
     * Opens the page.
     */
    public void onShow(IEvent event) {
        setVisible(true);
        layoutParent();
    }

    /**
     * @return whether the page may be left
     */
    public boolean hide() {
        return true;
    }

    public IListener getListener() {
        return listener;
    }

    public void addEventListener(IListener controller) {
        controllers.add(controller);
    }

    protected void sendEvent(IEvent event) {
        for (IListener controller : controllers) {
            controller.handleEvent(event);
        }
    }
}
