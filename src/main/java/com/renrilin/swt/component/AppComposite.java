package com.renrilin.swt.component;

import com.renrilin.event.IEvent;
import com.renrilin.event.Listener;
import com.renrilin.i18n.Text;

import java.util.EventObject;
import java.util.ResourceBundle;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The base of the desktop's widgets: a composite with a text id, the prefix of the keys it reads
 * from the desktop text bundle ("lang/desktop"), so getString("title") of "RestorePanel" reads
 * "RestorePanel.title".
 */
public class AppComposite extends Composite {

    private static Text text;

    private String textId;

    public AppComposite(Composite parent, String textId, int style) {
        super(parent, style);
        this.textId = textId;
    }

    /**
     * A shell on the default display holding one AppComposite that fills it, laid out in a grid.
     */
    public static AppComposite createApp() {
        Shell shell = new Shell(Display.getDefault());
        shell.setLayout(new FillLayout());
        AppComposite app = new AppComposite(shell, "App", 0);
        app.setLayout(new GridLayout());
        return app;
    }

    /**
     * Opens the shell and dispatches events until it is closed.
     */
    public void run() {
        Shell shell = getShell();
        shell.open();
        Display display = shell.getDisplay();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    public String getTextId() {
        return textId;
    }

    /**
     * For subclasses whose text id is known only once constructed (their class name).
     */
    protected void setTextId(String textId) {
        this.textId = textId;
    }

    public static synchronized Text getText() {
        if (text == null) {
            text = new Text(ResourceBundle.getBundle("lang/desktop"));
        }
        return text;
    }

    /**
     * The text of textId + "." + key, with the arguments put into it (MessageFormat).
     */
    public String getString(String key, Object... args) {
        return getText().getString(textId + "." + key, args);
    }

    public AppComposite createChildComposite() {
        return createChildComposite(1);
    }

    public AppComposite createChildComposite(int cols) {
        AppComposite child = new AppComposite(this, textId, 0);
        GridLayout layout = new GridLayout(cols, false);
        child.setLayout(layout);
        return child;
    }

    /**
     * Lays out the controls again; widgets that place their controls themselves override it.
     */
    public void layoutControls() {
        layout(true, true);
    }

    public void layoutParent() {
        getParent().layout(true, true);
    }

    /**
     * Hands a UIRefreshEvent to this widget's handleEvent(UIRefreshEvent) every given number of
     * milliseconds, until it is disposed.
     */
    public void scheduleRefresh(final long ms) {
        final Display display = getDisplay();
        Runnable refresh = new Runnable() {
            public void run() {
                if (isDisposed()) {
                    return;
                }
                new Listener(AppComposite.this).handleEvent(new UIRefreshEvent(AppComposite.this));
                display.timerExec((int) ms, this);
            }
        };
        display.timerExec((int) ms, refresh);
    }

    /**
     * Sent by scheduleRefresh.
     */
    public static class UIRefreshEvent extends EventObject implements IEvent {

        private static final long serialVersionUID = 1L;

        public UIRefreshEvent(AppComposite source) {
            super(source);
        }
    }
}
