/*
 * Builds a form with a key label, a text field and an unlock button, plus an error line beneath.
 * Pressing the button or Enter validates the trimmed text. A valid key becomes a
 * CustomPrivateKeyEvent carrying the source guid from the key info, and it goes to every
 * registered listener. create must be called before the form is shown, and setSecurityKeyInfo
 * before any submit, since submit reads both the widgets and the key info.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.common.PrivateKey;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.service.backup.SecurityKeyInfo;
import com.renrilin.crypto.MD5Value;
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
 * Asks for the custom key of a backup whose key only the user keeps. A well-formed key with the
 * key entry's checksum (when it has one) tells the listeners (Event.CustomPrivateKeyEvent); another
 * says so.
 */
public class RestoreCustomKeyPrompt extends AppComposite {

    public interface Event {

        interface Listener {

            void handleEvent(CustomPrivateKeyEvent event);
        }

        /**
         * Pairs the backup source's guid with the key the user typed.
         */
        class CustomPrivateKeyEvent implements IEvent {

            private final long sourceGuid;

            private final PrivateKey privateKey;

            public CustomPrivateKeyEvent(long sourceGuid, PrivateKey privateKey) {
                this.sourceGuid = sourceGuid;
                this.privateKey = privateKey;
            }

            public long getSourceGuid() {
                return sourceGuid;
            }

            public PrivateKey getPrivateKey() {
                return privateKey;
            }
        }
    }

    /**
     * Copy-on-write, so a listener can be added while a submit is delivering.
     */
    private final List<Event.Listener> listeners = new CopyOnWriteArrayList<Event.Listener>();

    private SecurityKeyInfo securityKeyInfo;

    private Text key;

    private Label error;

    public RestoreCustomKeyPrompt(Composite parent) {
        super(parent, RestoreCustomKeyPrompt.class.getSimpleName(), SWT.NONE);
    }

    public void setSecurityKeyInfo(SecurityKeyInfo securityKeyInfo) {
        this.securityKeyInfo = securityKeyInfo;
    }

    public void create() {
        // Three columns: the label, the field that takes the spare width, and the button. The
        // error line spans all three on the row below.
        setLayout(new GridLayout(3, false));
        Label label = new Label(this, SWT.NONE);
        label.setText(getString("key"));
        key = new Text(this, SWT.BORDER | SWT.SINGLE);
        key.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Button ok = new Button(this, SWT.PUSH);
        ok.setText(getString("unlock"));
        error = new Label(this, SWT.NONE);
        error.setForeground(CPColor.SEVERE_RED);
        error.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
        ok.addListener(SWT.Selection, e -> submit());
        // DefaultSelection fires when Enter is pressed in a single-line Text, so Enter acts like
        // the button.
        key.addListener(SWT.DefaultSelection, e -> submit());
    }

    public void addListener(Event.Listener listener) {
        listeners.add(listener);
    }

    private void submit() {
        // Trimmed, so surrounding whitespace from a paste does not make the key invalid.
        String text = key.getText().trim();
        MD5Value checksum = securityKeyInfo.getPrivateKeyChecksum();
        // Because && binds tighter, this reads as: malformed, or a checksum is present and differs
        // from the entered key's checksum. With a null checksum only the format is checked.
        if (!PrivateKey.isValid(text) || !MD5Value.isNull(checksum) && !checksum.equals(new PrivateKey(text).getChecksum())) {
            error.setText(getString("invalidKey"));
            // Lays out again so the label takes the size of its new text.
            layout(true);
            return;
        }
        // Clears any earlier error before the key is handed on.
        error.setText("");
        Event.CustomPrivateKeyEvent event = new Event.CustomPrivateKeyEvent(securityKeyInfo.getSourceGuid(), new PrivateKey(text));
        for (Event.Listener l : listeners) {
            // Each listener is wrapped in a Listener, which calls its handleEvent for this event.
            new Listener(l).handleEvent(event);
        }
    }
}
