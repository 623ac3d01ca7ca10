/*
 * Builds an unlock prompt for a locked backup key. create() lays out a label, a masked field, an
 * unlock button and a full-width error line, and both the button and Enter lead to submit. submit
 * asks the stored public key for its private key using the typed text. A null result shows the
 * wrong-password text; otherwise the error is cleared and each registered listener gets one
 * DataPasswordEvent holding both keys. setPublicKey and create must both run before a submit,
 * because the key and the widgets are null until then.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.PublicKey;
import com.ixlatra.desktop.utils.CPColor;
import com.renrilin.event.IEvent;
import com.renrilin.event.Listener;
import com.renrilin.swt.component.AppComposite;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for the data password of a backup whose key is kept locked with it: the password unlocks
 * the private key from the public key. A right password tells the listeners
 * (Event.DataPasswordEvent); a wrong one says so.
 */
public class RestoreDataPasswordPrompt extends AppComposite {

    public interface Event {

        interface Listener {

            void handleEvent(DataPasswordEvent event);
        }

        /**
         * Carries the key pair from a successful unlock; both fields are fixed at construction.
         */
        class DataPasswordEvent implements IEvent {

            private final PublicKey publicKey;

            private final PrivateKey privateKey;

            public DataPasswordEvent(PublicKey publicKey, PrivateKey privateKey) {
                this.publicKey = publicKey;
                this.privateKey = privateKey;
            }

            public PublicKey getPublicKey() {
                return publicKey;
            }

            public PrivateKey getPrivateKey() {
                return privateKey;
            }
        }
    }

    /**
     * The copy-on-write list lets a listener be added while submit is looping over the list, with
     * no ConcurrentModificationException; the loop sees the list as it was when it started.
     */
    private final List<Event.Listener> listeners = new CopyOnWriteArrayList<Event.Listener>();

    /**
     * Only stored by setPublicKey, together with the key, and read back by getSourceGuid.
     */
    private long sourceGuid;

    private PublicKey publicKey;

    private Text password;

    private Label error;

    public RestoreDataPasswordPrompt(Composite parent) {
        super(parent, RestoreDataPasswordPrompt.class.getSimpleName(), SWT.NONE);
    }

    public void setPublicKey(long sourceGuid, PublicKey publicKey) {
        this.sourceGuid = sourceGuid;
        this.publicKey = publicKey;
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    public void create() {
        // Three columns: label, field and button share the first row, and the error label spans
        // all three (span 3) on a row of its own.
        setLayout(new GridLayout(3, false));
        Label label = new Label(this, SWT.NONE);
        label.setText(getString("password"));
        password = new Text(this, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
        password.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Button ok = new Button(this, SWT.PUSH);
        ok.setText(getString("unlock"));
        error = new Label(this, SWT.NONE);
        error.setForeground(CPColor.SEVERE_RED);
        error.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
        // In a single-line Text, Enter fires DefaultSelection, so pressing Enter unlocks exactly
        // as the button does.
        ok.addListener(SWT.Selection, e -> submit());
        password.addListener(SWT.DefaultSelection, e -> submit());
    }

    public void addListener(Event.Listener listener) {
        listeners.add(listener);
    }

    /**
     * The password field takes the focus; while the prompt is disposed (SWT moves the focus off its
     * button through here) there is none to take it.
     */
    @Override
    public boolean setFocus() {
        // create() must have run first, because before it password is null.
        return !password.isDisposed() && password.setFocus();
    }

    private void submit() {
        // Needs setPublicKey to have been called, since publicKey is used directly.
        PrivateKey privateKey = publicKey.getPrivateKey(password.getText());
        if (privateKey == null) {
            error.setText(getString("wrongPassword"));
            // The label's text has grown from empty, so the layout is redone to size it.
            layout(true);
            return;
        }
        error.setText("");
        // The same event object goes to every listener, in the order they were added.
        Event.DataPasswordEvent event = new Event.DataPasswordEvent(publicKey, privateKey);
        for (Event.Listener l : listeners) {
            new Listener(l).handleEvent(event);
        }
    }
}
