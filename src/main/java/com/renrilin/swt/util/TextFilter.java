package com.renrilin.swt.util;

import org.eclipse.swt.widgets.Text;

/**
 * Limits what can be typed into a text input.
 */
public class TextFilter {

    private final Text text;

    public TextFilter(Text text) {
        this.text = text;
    }

    public void setMaxChars(int max) {
        text.setTextLimit(max);
    }
}
