/*
 * Draws its skin's image at the top-left and turns a left-button release inside the control into
 * an SWT.Selection event, which addSelectionListener adapts to SelectionListener calls. While
 * disabled it paints a greyed copy that is made on first need and kept in disabled. That copy is
 * disposed when the skin's image changes or the button is disposed.
 */
package com.renrilin.swt.component;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * A button drawn from its skin's image (greyed while disabled). A click on it while enabled tells
 * its selection listeners.
 */
public class ImageButton extends Canvas {

    private ButtonSkin skin;

    private Image disabled;

    public ImageButton(Composite parent, ButtonSkin skin) {
        super(parent, SWT.DOUBLE_BUFFERED);
        this.skin = skin;
        addPaintListener(this::paint);
        addListener(SWT.MouseUp, e -> {
            // Checking where the button is released lets a press dragged off the button end
            // without a click; only button 1 counts.
            if (isEnabled() && e.button == 1 && getClientArea().contains(e.x, e.y)) {
                notifyListeners(SWT.Selection, new Event());
            }
        });
        addListener(SWT.Dispose, e -> disposeDisabled());
    }

    public void setSkin(ButtonSkin skin) {
        // Images are compared by identity: a new skin with the same image keeps the cached greyed
        // copy, and any other image drops it so paint builds it again from the new one.
        if (skin.getImage() != this.skin.getImage()) {
            disposeDisabled();
        }
        this.skin = skin;
        redraw();
    }

    public void addSelectionListener(SelectionListener listener) {
        addListener(SWT.Selection, e -> listener.widgetSelected(new SelectionEvent(e)));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Redraws so paint switches between the normal and the greyed image.
        redraw();
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        Rectangle r = skin.getImage().getBounds();
        return new Point(wHint == SWT.DEFAULT ? r.width : wHint, hHint == SWT.DEFAULT ? r.height : hHint);
    }

    private void paint(PaintEvent e) {
        Image image = skin.getImage();
        if (!isEnabled()) {
            if (disabled == null) {
                disabled = new Image(getDisplay(), image, SWT.IMAGE_DISABLE);
            }
            image = disabled;
        }
        e.gc.drawImage(image, 0, 0);
    }

    private void disposeDisabled() {
        if (disabled != null) {
            disabled.dispose();
            disabled = null;
        }
    }
}
