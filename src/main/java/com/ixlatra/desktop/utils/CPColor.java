/*
 * Shared SWT colours created once from RGB values when the class loads and held in static fields;
 * the private constructor leaves the class as constants only.
 */
package com.ixlatra.desktop.utils;

import org.eclipse.swt.graphics.Color;

/**
 * The desktop's colours.
 */
public class CPColor {

    public static final Color BACKGROUND = new Color(241, 241, 241);

    public static final Color FADED_TEXT = new Color(77, 77, 77);

    public static final Color SEVERE_RED = new Color(204, 0, 0);

    private CPColor() {
    }

    /**
     * Plain colours.
     */
    public static class _CommonColor {

        public static final Color WHITE = new Color(255, 255, 255);
    }
}
