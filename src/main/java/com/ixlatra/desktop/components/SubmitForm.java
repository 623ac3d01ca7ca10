package com.ixlatra.desktop.components;

import com.ixlatra.common.CPErrors;
import com.ixlatra.desktop.utils.CPColor;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The last row of a form: a message (errors in red, a warning in the normal colour) and the
 * submit button, with a cancel button before it unless CancelMode.NONE. Submitting sets the row
 * loading (button disabled) until reset.
 */
public class SubmitForm extends AppComposite {

    public enum CancelMode {
        NONE, BUTTON
    }

    private final Label message;

    private final Button submit;

    private final List<FormEvent.Listener> listeners = new CopyOnWriteArrayList<FormEvent.Listener>();

    private boolean loading;

    private boolean enabled = true;

    public SubmitForm(Composite parent, String textId, String key, CancelMode cancelMode) {
        super(parent, textId, SWT.NONE);
        GridLayout layout = new GridLayout(cancelMode == CancelMode.NONE ? 2 : 3, false);
        layout.marginWidth = 0;
        setLayout(layout);
        message = new Label(this, SWT.WRAP);
        message.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        if (cancelMode != CancelMode.NONE) {
            Button cancel = new Button(this, SWT.PUSH);
            cancel.setText(getString("cancel"));
            cancel.addListener(SWT.Selection, e -> fire(new FormEvent.CancelEvent(this)));
        }
        submit = new Button(this, SWT.PUSH);
        submit.setText(getString(key));
        submit.addListener(SWT.Selection, e -> fire(new FormEvent.SubmitEvent(this)));
    }

    private void fire(FormEvent event) {
        for (FormEvent.Listener l : listeners) {
            new com.renrilin.event.Listener(l).handleEvent(event);
        }
    }

    public void addListeners(FormEvent.Listener listener) {
        listeners.add(listener);
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading() {
        loading = true;
        submit.setEnabled(false);
    }

    /**
     * Not loading any more, no message.
     */
    public void reset() {
        loading = false;
        message.setText("");
        submit.setEnabled(enabled);
        layout(true);
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        submit.setEnabled(enabled && !loading);
    }

    /**
     * The errors' texts ("CPErrors.&lt;id&gt;" with their parameters), one a line, in red; the
     * answer ends the loading.
     */
    public void showErrors(Collection<CPErrors.Error> errors) {
        loading = false;
        submit.setEnabled(enabled);
        List<String> lines = new ArrayList<String>();
        for (CPErrors.Error error : errors) {
            lines.add(getText().getString("CPErrors." + error.getId(), (Object[]) error.getParams()));
        }
        message.setForeground(CPColor.SEVERE_RED);
        message.setText(String.join("\n", lines));
        layoutParent();
    }

    /**
     * The text of the key id with the given text put into it.
     */
    public void showWarning(String id, String text) {
        message.setForeground(getForeground());
        message.setText(getString(id, text));
        layoutParent();
    }
}
