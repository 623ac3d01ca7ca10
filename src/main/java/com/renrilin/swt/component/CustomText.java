/*
 * Paints a single line of text on a double-buffered canvas and asks SWTUtil.trim on every paint
 * for a version that fits the current client width, so a resize trims the text again without
 * another setText. setText and setTrim only store the value and redraw.
 */
package com.renrilin.swt.component;

import com.renrilin.swt.util.SWTUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * One line of text that is trimmed with an ellipsis to the width it is given (at the end, or in
 * the middle for paths).
 */
public class CustomText extends Canvas {

    private String text = "";

    private SWTUtil.TextTrim trim = SWTUtil.TextTrim.RIGHT;

    public CustomText(Composite parent) {
        super(parent, SWT.DOUBLE_BUFFERED);
        addPaintListener(this::paint);
    }

    public void setText(String text) {
        // null is stored as empty, so paint and computeSize never see null.
        this.text = text == null ? "" : text;
        redraw();
    }

    public void setTrim(SWTUtil.TextTrim trim) {
        this.trim = trim;
        redraw();
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        GC gc = new GC(this);
        try {
            // An empty text is measured as one space, so the preferred height is still a line's
            // height rather than zero.
            Point p = gc.textExtent(text.isEmpty() ? " " : text);
            return new Point(wHint == SWT.DEFAULT ? p.x : wHint, hHint == SWT.DEFAULT ? p.y : hHint);
        } finally {
            // The measuring GC holds an OS resource and is released even if measuring throws.
            gc.dispose();
        }
    }

    private void paint(PaintEvent e) {
        e.gc.setFont(getFont());
        e.gc.setForeground(getForeground());
        e.gc.drawText(SWTUtil.trim(e.gc, text, getClientArea().width, trim), 0, 0, true);
    }
}
