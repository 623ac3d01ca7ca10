package com.renrilin.swt.util;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

/**
 * Small helpers for SWT widgets.
 */
public class SWTUtil {

    private static final String ELLIPSIS = "...";

    /**
     * Where text too wide for its place is cut.
     */
    public enum TextTrim {
        RIGHT, MIDDLE
    }

    private SWTUtil() {
    }

    /**
     * Shows or hides the control; in a grid a hidden control gives up its cell. A null control is
     * ignored.
     */
    public static void setVisible(Control control, boolean visible) {
        if (control == null || control.isDisposed()) {
            return;
        }
        Object data = control.getLayoutData();
        if (data instanceof GridData) {
            ((GridData) data).exclude = !visible;
        }
        control.setVisible(visible);
    }

    /**
     * Sets the text only when it differs (a null text is empty), so no needless events and
     * redraws.
     */
    public static void setText(Label label, String text) {
        String t = text == null ? "" : text;
        if (!t.equals(label.getText())) {
            label.setText(t);
        }
    }

    public static void setText(Link link, String text) {
        String t = text == null ? "" : text;
        if (!t.equals(link.getText())) {
            link.setText(t);
        }
    }

    public static void setText(Text input, String text) {
        String t = text == null ? "" : text;
        if (!t.equals(input.getText())) {
            input.setText(t);
        }
    }

    /**
     * The text, cut with an ellipsis so that it fits the given width in the control's font.
     */
    public static String trim(Control control, String text, int widthInPixels, TextTrim trim) {
        GC gc = new GC(control);
        try {
            gc.setFont(control.getFont());
            return trim(gc, text, widthInPixels, trim);
        } finally {
            gc.dispose();
        }
    }

    public static String trim(GC gc, String text, int widthInPixels, TextTrim trim) {
        if (text == null || gc.textExtent(text).x <= widthInPixels) {
            return text;
        }
        for (int keep = text.length() - 1; keep > 0; keep--) {
            String t;
            if (trim == TextTrim.MIDDLE) {
                int head = (keep + 1) / 2;
                t = text.substring(0, head) + ELLIPSIS + text.substring(text.length() - (keep - head));
            } else {
                t = text.substring(0, keep) + ELLIPSIS;
            }
            if (gc.textExtent(t).x <= widthInPixels) {
                return t;
            }
        }
        return ELLIPSIS;
    }

    /**
     * The text as the link of a Link widget.
     */
    public static String link(String text) {
        return "<a>" + text + "</a>";
    }
}
