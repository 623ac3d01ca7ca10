/*
 * Scores a password by the kinds of character it holds and by its length, and paints the level as
 * a partly filled bar. The static getPasswordStrength(String) only computes; setPasswordStrength
 * keeps the level and redraws only when it changes, and paint reads that stored level.
 */
package com.renrilin.swt.component;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * A meter of how hard a password is to guess: a bar filled by level, from WEAK (red) to STRONG
 * (green); empty for NONE. The level grows with the kinds of characters used (lower case, upper
 * case, digits, others) and the length; shorter than 6 is always WEAK.
 */
public class PasswordStrength extends AppComposite {

    public enum Strength {
        NONE, WEAK, FAIR, GOOD, STRONG
    }

    /**
     * One rgb triple per Strength, indexed by ordinal, so its order must follow the enum's.
     */
    private static final int[][] COLORS = { { 0, 0, 0 }, { 204, 0, 0 }, { 244, 180, 1 }, { 150, 190, 40 }, { 82, 124, 13 } };

    private Strength strength;

    public PasswordStrength(Composite parent) {
        super(parent, PasswordStrength.class.getSimpleName(), SWT.DOUBLE_BUFFERED);
        addPaintListener(this::paint);
    }

    public static Strength getPasswordStrength(String password) {
        if (password == null || password.isEmpty()) {
            return Strength.NONE;
        }
        // Lengths 1 to 5 are WEAK whatever characters they use.
        if (password.length() < 6) {
            return Strength.WEAK;
        }
        boolean lower = false, upper = false, digit = false, other = false;
        for (char c : password.toCharArray()) {
            if (Character.isLowerCase(c)) {
                lower = true;
            } else if (Character.isUpperCase(c)) {
                upper = true;
            } else if (Character.isDigit(c)) {
                digit = true;
            } else {
                other = true;
            }
        }
        // One point per kind present, plus one at 8 characters and another at 12, so at most 6.
        // Passw0rd has lower, upper and digit (3) and length 8 (+1), so it scores 4, GOOD;
        // abcdefgh scores 1 + 1 = 2, WEAK.
        int score = (lower ? 1 : 0) + (upper ? 1 : 0) + (digit ? 1 : 0) + (other ? 1 : 0);
        score += password.length() >= 8 ? 1 : 0;
        score += password.length() >= 12 ? 1 : 0;
        if (score <= 2) {
            return Strength.WEAK;
        }
        if (score == 3) {
            return Strength.FAIR;
        }
        return score == 4 ? Strength.GOOD : Strength.STRONG;
    }

    /**
     * @return whether the level changed (always on the first call)
     */
    public boolean setPasswordStrength(String password) {
        Strength s = getPasswordStrength(password);
        // strength starts null and the static method never returns null, so the first call always
        // reports a change.
        boolean changed = s != strength;
        strength = s;
        if (changed) {
            redraw();
        }
        return changed;
    }

    public Strength getPasswordStrength() {
        return strength;
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        return new Point(wHint == SWT.DEFAULT ? 100 : wHint, hHint == SWT.DEFAULT ? 8 : hHint);
    }

    private void paint(PaintEvent e) {
        Rectangle r = getClientArea();
        // Centres a frame 6 pixels tall (drawRectangle with height 5 covers 6 rows); at the
        // default height of 8, y is 1.
        int y = (r.height - 6) / 2;
        e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_GRAY));
        e.gc.drawRectangle(0, y, r.width - 1, 5);
        if (strength == null || strength == Strength.NONE) {
            return;
        }
        int[] rgb = COLORS[strength.ordinal()];
        Color color = new Color(getDisplay(), rgb[0], rgb[1], rgb[2]);
        e.gc.setBackground(color);
        // The fill grows with the ordinal over STRONG's: at width 100 FAIR fills 98 * 2 / 4 = 49
        // pixels and STRONG all 98.
        e.gc.fillRectangle(1, y + 1, (r.width - 2) * strength.ordinal() / Strength.STRONG.ordinal(), 4);
        color.dispose();
    }
}
