/*
 * Edits one control's GridData through chained setters. The constructor reuses the control's
 * GridData or installs a new one, so later calls write the data the grid reads for that control.
 * include changes both the exclude flag and the control's visibility, so the two stay in step.
 */
package com.renrilin.swt.layout;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;

/**
 * Sets the GridData of a control, call by call.
 */
public class GridLayoutDataBuilder {

    private final Control control;

    private final GridData data;

    public GridLayoutDataBuilder(Control control) {
        this.control = control;
        // An existing GridData is kept so earlier settings survive. Any other layout data, or
        // none, is replaced by a fresh GridData.
        Object d = control.getLayoutData();
        if (d instanceof GridData) {
            this.data = (GridData) d;
        } else {
            this.data = new GridData();
            control.setLayoutData(this.data);
        }
    }

    public static GridLayoutDataBuilder create(Control control) {
        return new GridLayoutDataBuilder(control);
    }

    /**
     * Places the composite that the form returns, so a whole form can be laid out in its parent's
     * grid.
     */
    public static GridLayoutDataBuilder create(GridFormBuilder form) {
        return new GridLayoutDataBuilder(form.getComposite());
    }

    public GridLayoutDataBuilder span(int cols) {
        data.horizontalSpan = cols;
        return this;
    }

    public GridLayoutDataBuilder span(int cols, int rows) {
        data.horizontalSpan = cols;
        data.verticalSpan = rows;
        return this;
    }

    /**
     * Both directions are always set. For example, fill(true, false) gives FILL and grabs width,
     * while vertically it falls back to CENTER with no grab. An unfilled horizontal direction
     * becomes BEGINNING.
     */
    public GridLayoutDataBuilder fill(boolean horizontal, boolean vertical) {
        data.horizontalAlignment = horizontal ? GridData.FILL : GridData.BEGINNING;
        data.grabExcessHorizontalSpace = horizontal;
        data.verticalAlignment = vertical ? GridData.FILL : GridData.CENTER;
        data.grabExcessVerticalSpace = vertical;
        return this;
    }

    /**
     * -1 keeps the control's own size in that direction.
     */
    public GridLayoutDataBuilder size(int width, int height) {
        data.widthHint = width;
        data.heightHint = height;
        return this;
    }

    public GridLayoutDataBuilder indent(int x, int y) {
        data.horizontalIndent = x;
        data.verticalIndent = y;
        return this;
    }

    /**
     * SWT.BEGINNING, SWT.CENTER, SWT.END or SWT.FILL; -1 keeps the alignment.
     */
    public GridLayoutDataBuilder align(int horizontal, int vertical) {
        // Only -1 means keep. Any other value is stored as given, without checks.
        if (horizontal != -1) {
            data.horizontalAlignment = horizontal;
        }
        if (vertical != -1) {
            data.verticalAlignment = vertical;
        }
        return this;
    }

    /**
     * Shows the control and gives it its cell, or hides it and lets the others take its place.
     */
    public GridLayoutDataBuilder include(boolean include) {
        // exclude stops the grid from reserving a cell. setVisible alone would leave an empty gap
        // where the hidden control was.
        data.exclude = !include;
        control.setVisible(include);
        return this;
    }
}
