package com.ixlatra.desktop.layout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Control;

/**
 * Sets the FormData of a control, call by call. The spacing (x between neighbours in a row, y
 * between rows) is used by the attachments set after it. A builder made with no control is the
 * template of a CPFormBuilder: its spacing is the default of each control's builder.
 *
 * leftEdge/rightEdge/topEdge/bottomEdge attach to that edge of the parent; leftEdge(c) and
 * rightEdge(c) also centre the control vertically on c.
 */
public class CPFormLayoutDataBuilder {

    private static final String SIZE_KEY = CPFormLayoutDataBuilder.class.getName() + ".size";

    private final Control control;

    private final FormData data;

    private int spacingX;

    private int spacingY;

    public CPFormLayoutDataBuilder() {
        this.control = null;
        this.data = null;
    }

    CPFormLayoutDataBuilder(CPFormLayoutDataBuilder template, Control control) {
        this.control = control;
        this.spacingX = template.spacingX;
        this.spacingY = template.spacingY;
        Object d = control.getLayoutData();
        if (d instanceof FormData) {
            this.data = (FormData) d;
        } else {
            this.data = new FormData();
            control.setLayoutData(this.data);
        }
    }

    public CPFormLayoutDataBuilder spacing(int x, int y) {
        this.spacingX = x;
        this.spacingY = y;
        return this;
    }

    public CPFormLayoutDataBuilder leftEdge() {
        data.left = new FormAttachment(0, 0);
        return this;
    }

    public CPFormLayoutDataBuilder leftEdge(Control alignTo) {
        leftEdge();
        data.top = new FormAttachment(alignTo, 0, SWT.CENTER);
        return this;
    }

    public CPFormLayoutDataBuilder rightEdge() {
        data.right = new FormAttachment(100, 0);
        return this;
    }

    public CPFormLayoutDataBuilder rightEdge(Control alignTo) {
        rightEdge();
        data.top = new FormAttachment(alignTo, 0, SWT.CENTER);
        return this;
    }

    public CPFormLayoutDataBuilder topEdge() {
        data.top = new FormAttachment(0, 0);
        return this;
    }

    public CPFormLayoutDataBuilder bottomEdge() {
        data.bottom = new FormAttachment(100, 0);
        return this;
    }

    /**
     * To the right of the control, its top on the control's top.
     */
    public CPFormLayoutDataBuilder after(Control control) {
        data.left = new FormAttachment(control, spacingX, SWT.RIGHT);
        data.top = new FormAttachment(control, 0, SWT.TOP);
        return this;
    }

    /**
     * To the right of the control, aligned on alignTo (SWT.TOP, SWT.CENTER or SWT.BOTTOM).
     */
    public CPFormLayoutDataBuilder after(Control control, Control alignTo, int alignment) {
        data.left = new FormAttachment(control, spacingX, SWT.RIGHT);
        data.top = new FormAttachment(alignTo, 0, alignment);
        return this;
    }

    /**
     * Under the control, its left on the control's left.
     */
    public CPFormLayoutDataBuilder below(Control control) {
        data.top = new FormAttachment(control, spacingY, SWT.BOTTOM);
        data.left = new FormAttachment(control, 0, SWT.LEFT);
        return this;
    }

    public CPFormLayoutDataBuilder top(FormAttachment attachment) {
        data.top = attachment;
        return this;
    }

    public CPFormLayoutDataBuilder left(FormAttachment attachment) {
        data.left = attachment;
        return this;
    }

    public CPFormLayoutDataBuilder right(FormAttachment attachment) {
        data.right = attachment;
        return this;
    }

    public CPFormLayoutDataBuilder size(int width, int height) {
        data.width = width;
        data.height = height;
        return this;
    }

    /**
     * Shows the control, or hides it and gives it no size, so its neighbours close up.
     */
    public CPFormLayoutDataBuilder include(boolean include) {
        control.setVisible(include);
        int[] size = (int[]) control.getData(SIZE_KEY);
        if (!include && size == null) {
            control.setData(SIZE_KEY, new int[] { data.width, data.height });
            data.width = 0;
            data.height = 0;
        } else if (include && size != null) {
            control.setData(SIZE_KEY, null);
            data.width = size[0];
            data.height = size[1];
        }
        return this;
    }
}
