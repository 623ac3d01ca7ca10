/*
 * Wraps an existing SWT GridLayout and writes its fields through setters that each return the
 * builder, so calls chain. Nothing is copied: each call changes the caller's layout at once.
 */
package com.renrilin.swt.layout;

import org.eclipse.swt.layout.GridLayout;

/**
 * Sets a GridLayout, call by call.
 */
public class GridLayoutBuilder {

    private final GridLayout layout;

    public GridLayoutBuilder(GridLayout layout) {
        this.layout = layout;
    }

    public GridLayoutBuilder columns(int columns) {
        layout.numColumns = columns;
        return this;
    }

    public GridLayoutBuilder margin(int width, int height) {
        layout.marginWidth = width;
        layout.marginHeight = height;
        return this;
    }

    /**
     * GridLayout adds marginWidth to left and right and marginHeight to top and bottom, so both
     * are zeroed first. Otherwise an earlier margin(w, h) would add to these sides.
     */
    public GridLayoutBuilder margin(int left, int top, int right, int bottom) {
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.marginLeft = left;
        layout.marginTop = top;
        layout.marginRight = right;
        layout.marginBottom = bottom;
        return this;
    }

    public GridLayoutBuilder spacing(int spacing) {
        return spacing(spacing, spacing);
    }

    public GridLayoutBuilder spacing(int horizontal, int vertical) {
        layout.horizontalSpacing = horizontal;
        layout.verticalSpacing = vertical;
        return this;
    }

    /**
     * No margins, no spacing.
     */
    public GridLayoutBuilder compact() {
        // Zeroes all six margin fields through the four-sided margin, and both spacings through
        // spacing(0).
        margin(0, 0, 0, 0);
        return spacing(0);
    }
}
