/*
 * Paints its image at the top-left of a canvas and asks for exactly the image's size; with no
 * image it paints nothing and asks for 0 by 0.
 */
package com.renrilin.swt.component;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Shows one image (the image stays its owner's: it is not disposed here).
 */
public class ImageWidget extends Canvas {

    private Image image;

    public ImageWidget(Composite parent, Image image, int style) {
        super(parent, style);
        this.image = image;
        addPaintListener(e -> {
            // Reads the field rather than the constructor argument, so an image set later with
            // setImage is the one drawn.
            if (this.image != null) {
                e.gc.drawImage(this.image, 0, 0);
            }
        });
    }

    public void setImage(Image image) {
        // Setting the same image again skips the redraw.
        if (image != this.image) {
            this.image = image;
            redraw();
        }
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        Rectangle r = image == null ? new Rectangle(0, 0, 0, 0) : image.getBounds();
        return new Point(wHint == SWT.DEFAULT ? r.width : wHint, hHint == SWT.DEFAULT ? r.height : hHint);
    }
}
