/*
 * Builds a PasswordPrompt in a new app and types into its fields. It checks the strength rating
 * and hint of the first entry and the hints of the confirmation entry. It also checks that
 * getPassword returns a value only once both entries match and reach the minimum length, and that
 * clear empties the prompt and hides the hint.
 */
package com.renrilin.swt.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * Runs on a display (xvfb-run in CI).
 */
class PasswordPromptTest {

    @Test
    void strengthMatchAndPassword() {
        AppComposite app = AppComposite.createApp();
        try {
            PasswordPrompt prompt = new PasswordPrompt(app);
            prompt.setMinimumLength(8);
            // The casts rely on this child order: first entry, strength meter, confirmation,
            // confirmation hint, first-entry hint.
            Control[] c = prompt.getChildren();
            Text p1 = (Text) c[0];
            PasswordStrength strength = (PasswordStrength) c[1];
            Text p2 = (Text) c[2];
            Label p2Hint = (Label) c[3];
            Label p1Hint = (Label) c[4];

            p1.setText("abc");
            assertEquals(PasswordStrength.Strength.WEAK, strength.getPasswordStrength());
            assertEquals(AppComposite.getText().getString("PasswordStrength.hint.WEAK"), p1Hint.getText());
            assertTrue(p1Hint.getVisible());
            // "ab" does not yet equal "abc", so the hint asks to repeat the entry.
            p2.setText("ab");
            assertEquals("Repeat it", p2Hint.getText());
            // The entries now match, but 3 characters are below the minimum of 8, so getPassword
            // stays null.
            p2.setText("abc");
            assertEquals("Min. 8 chars", p2Hint.getText());
            assertNull(prompt.getPassword());

            p1.setText("Secret-2026x");
            assertEquals(PasswordStrength.Strength.STRONG, strength.getPasswordStrength());
            // Typing a new first entry empties the confirmation, so the next check starts from a
            // blank field.
            assertEquals("", p2.getText(), "a new first entry clears the confirmation");
            p2.setText("Secret-2026y");
            assertEquals("No match", p2Hint.getText());
            assertNull(prompt.getPassword());
            p2.setText("Secret-2026x");
            assertEquals("They match", p2Hint.getText());
            assertEquals("Secret-2026x", prompt.getPassword());

            prompt.clear();
            assertTrue(prompt.isEmpty());
            assertFalse(p1Hint.getVisible());
        } finally {
            // The shell is disposed in finally so that a failed assertion does not leave it open.
            app.getShell().dispose();
        }
    }
}
