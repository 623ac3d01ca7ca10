/*
 * Provides a two-field password entry with a strength indicator and inline hints. Typing in the
 * first field clears the second and updates the strength widget and its hint, while the second
 * field's hint says whether the repeat matches once it is as long as the first. getPassword
 * returns the trimmed password only when both fields agree and meet the minimum length. Listeners
 * added here are attached to both text fields.
 */
package com.renrilin.swt.component;

import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class PasswordPrompt extends AppComposite implements FormEvent.Listener {

    private final Text passwd1;
    private final PasswordStrength strength;
    private final Label passwd1Hint;
    private final Text passwd2;
    private final Label passwd2Hint;
    private final Color fadedTextColor;
    private final Color errorColor;
    private final Color colorGood;

    private int minimumLength = 1;

    public PasswordPrompt(AppComposite app) {
        super(app, PasswordPrompt.class.getSimpleName(), SWT.NONE);
        // These colors mark the neutral, mismatch and match states of the repeat hint; a too-short
        // match uses the system red instead.
        fadedTextColor = new Color(Display.getCurrent(), 77, 77, 77);
        errorColor = new Color(Display.getCurrent(), 244, 180, 1);
        colorGood = new Color(Display.getCurrent(), 82, 124, 13);

        GridFormBuilder childForm = new GridFormBuilder(this);
        // With two columns, creation order fills the rows: first field and strength widget, repeat
        // field and its hint, then the strength hint spanning both columns, so reordering these
        // calls moves widgets.
        childForm.layout().columns(2).margin(0, 0);
        if (SystemProperties.isOs(Os.Macintosh)) childForm.layout().spacing(0);
        childForm.addListeners(this);

        passwd1 = childForm.createPasswordInput();
        childForm.layout(passwd1).fill(true, false);

        strength = new PasswordStrength(childForm.getComposite());
        childForm.layout(strength).size(100, -1);

        passwd2 = childForm.createPasswordInput();
        childForm.layout(passwd2).fill(true, false);

        passwd2Hint = childForm.createLabel();
        passwd2Hint.setForeground(fadedTextColor);
        SWTUtil.setText(passwd2Hint, "");
        childForm.layout(passwd2Hint).size(100, -1);

        passwd1Hint = childForm.createLabel();
        passwd1Hint.setForeground(fadedTextColor);
        childForm.layout(passwd1Hint).span(2).fill(true, false).indent(8, 0);

        setPasswordStrength();
        layout(true, true);
    }

    public void clear() {
        SWTUtil.setText(passwd1, "");
        SWTUtil.setText(passwd2, "");
        SWTUtil.setText(passwd1Hint, "");
        SWTUtil.setText(passwd2Hint, "");
        setPasswordStrength();
        layout(true, true);
    }

    public void setFont(Font normal, Font small) {
        passwd1Hint.setFont(small);
        passwd2Hint.setFont(small);
    }

    public void setMaxChars(int max) {
        new TextFilter(passwd1).setMaxChars(max);
    }

    public String getPassword() {
        // Both fields are trimmed before comparing, so "abc " and "abc" count as equal here even
        // though the live hint compares untrimmed text; with the default minimum of 1, empty
        // fields give null.
        String p1 = passwd1.getText().trim();
        String p2 = passwd2.getText().trim();
        return (LangUtils.equals(p1, p2) && p1.length() >= minimumLength) ? p1 : null;
    }

    public boolean isEmpty() {
        String p1 = passwd1.getText().trim();
        String p2 = passwd2.getText().trim();
        // Input that is only whitespace counts as empty.
        return p1.length() == 0 && p2.length() == 0;
    }

    /**
     * Should be called whenever passwd1 MODIFIED occurs, Modifies the passwd1Hint with the passwd1 strength.
     */
    private boolean setPasswordStrength() {
        // The strength widget reports whether its rating changed, and only then are the hint and
        // layout updated; the hint key is "hint." plus the rating name, and it stays hidden while
        // the first field is empty.
        boolean changed = strength.setPasswordStrength(passwd1.getText());
        if (changed) {
            String hintName = "hint." + strength.getPasswordStrength().toString();
            String hint = strength.getString(hintName);

            passwd1Hint.setText(hint);
            boolean passwordExists = LangUtils.hasValue(passwd1.getText());
            passwd1Hint.setVisible(passwordExists);
            getParent().layout(true, true);
        }
        return changed;
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        boolean changed = false;
        if (event.getSource() == passwd1) {
            // Any edit to the first field invalidates the repeat, so the repeat is cleared and the
            // strength recomputed.
            SWTUtil.setText(passwd2, "");
            changed = setPasswordStrength();
        }
        if (event.getSource() == passwd2 || event.getSource() == passwd1) {
            String p1 = passwd1.getText();
            String p2 = passwd2.getText();
            // The verdict waits until the repeat is at least as long as the first entry. With
            // "abc" first, "ab" shows the neutral hint, "abd" shows mismatch, and "abc" shows
            // match, or the red too-short hint if the minimum is above 3.
            if (LangUtils.hasValue(p1) && LangUtils.hasValue(p2) && p2.length() >= p1.length()) {
                if (LangUtils.equals(p1, p2)) {
                    if (p1.length() < minimumLength) {
                        passwd2Hint.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
                        passwd2Hint.setText(getString("repeat.tooShort", minimumLength));
                    }
                    else {
                        passwd2Hint.setForeground(colorGood);
                        passwd2Hint.setText(getString("repeat.match"));
                    }
                }
                else {
                    passwd2Hint.setForeground(errorColor);
                    passwd2Hint.setText(getString("repeat.mismatch"));
                }
            }
            else {
                passwd2Hint.setForeground(fadedTextColor);
                passwd2Hint.setText(getString("repeat"));
            }
        }
        // Only a strength change relays out the parent; repeat-hint updates keep the current
        // layout.
        if (changed) layoutParent();
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
    }

    /**
     * Attached to both fields, so the listener fires for edits in either.
     */
    public void addModifyListener(ModifyListener l) {
        passwd1.addModifyListener(l);
        passwd2.addModifyListener(l);
    }

    public void removeModifyListener(ModifyListener l) {
        passwd1.removeModifyListener(l);
        passwd2.removeModifyListener(l);
    }

    @Override
    public void addKeyListener(KeyListener l) {
        passwd1.addKeyListener(l);
        passwd2.addKeyListener(l);
    }

    @Override
    public void removeKeyListener(KeyListener l) {
        passwd1.removeKeyListener(l);
        passwd2.removeKeyListener(l);
    }

    public void addFocusListener(FocusListener l) {
        passwd1.addFocusListener(l);
        passwd2.addFocusListener(l);
    }

    public void removeFocusListener(FocusListener l) {
        passwd1.removeFocusListener(l);
        passwd2.removeFocusListener(l);
    }

    /**
     * Runs the prompt on its own in a 400 by 300 shell.
     */
    public static void main(String[] args) {
        AppComposite app = AppComposite.createApp();
        new PasswordPrompt(app);
        app.getShell().setSize(400, 300);
        app.run();
    }

    /**
     * Takes effect at the next modify event or getPassword call; hints already shown are not
     * refreshed.
     */
    public void setMinimumLength(int minimumLength) {
        this.minimumLength = minimumLength;
    }
}
