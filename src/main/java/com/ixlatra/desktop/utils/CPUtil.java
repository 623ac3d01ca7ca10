package com.ixlatra.desktop.utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Small widget helpers of the desktop.
 */
public class CPUtil {

    private CPUtil() {
    }

    /**
     * A label with the text (none if null) in the font.
     */
    public static Label createLabel(Composite parent, String text, Font font) {
        Label label = new Label(parent, SWT.NONE);
        if (text != null) {
            label.setText(text);
        }
        label.setFont(font);
        return label;
    }
}
