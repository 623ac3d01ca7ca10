/*
 * Paints a grey frame and fills its inside either up to completeRatio or, while indeterminate,
 * with a moving block. The fill is the skin's image scaled into that area, or dark blue without a
 * skin. The animate runnable advances tick and redraws every 100 ms while the flag is set and the
 * widget lives; setIndeterminate(true) starts it, and it stops itself once the flag is cleared.
 */
package com.renrilin.swt.component;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * A progress bar drawn from its skin: the skin's image stretched over the completed part, inside
 * a frame (without a skin, a plain fill). While indeterminate a block of a fifth of the width runs
 * along it.
 */
public class ProgressBar extends Canvas {

    private static final int STEP_MS = 100;

    private ProgressSkin skin;

    private double completeRatio;

    private boolean indeterminate;

    private int tick;

    private final Runnable animate = new Runnable() {
        public void run() {
            if (isDisposed() || !indeterminate) {
                return;
            }
            tick++;
            redraw();
            getDisplay().timerExec(STEP_MS, this);
        }
    };

    public ProgressBar(Composite parent) {
        super(parent, SWT.DOUBLE_BUFFERED);
        addPaintListener(this::paint);
    }

    public void setSkin(ProgressSkin skin) {
        this.skin = skin;
        redraw();
    }

    /**
     * @param ratio
     *            0 to 1
     */
    public void setCompleteRatio(double ratio) {
        // Clamped, so values below 0 show empty and values above 1 show full.
        this.completeRatio = Math.max(0, Math.min(1, ratio));
        redraw();
    }

    public void setIndeterminate(boolean indeterminate) {
        if (indeterminate != this.indeterminate) {
            this.indeterminate = indeterminate;
            if (indeterminate) {
                getDisplay().timerExec(STEP_MS, animate);
            }
            redraw();
        }
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        // The preferred height is the skin image's height, or 10 without a skin; the preferred
        // width is 100.
        int h = skin == null ? 10 : skin.getImage().getBounds().height;
        return new Point(wHint == SWT.DEFAULT ? 100 : wHint, hHint == SWT.DEFAULT ? h : hHint);
    }

    private void paint(PaintEvent e) {
        Rectangle r = getClientArea();
        e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_GRAY));
        e.gc.drawRectangle(0, 0, r.width - 1, r.height - 1);
        int inner = r.width - 2;
        int x = 1;
        // With client width 102, inner is 100, and a ratio of 0.456 fills 46 pixels.
        int w = (int) Math.round(inner * completeRatio);
        if (indeterminate) {
            w = inner / 5;
            // The block is a fifth of inner and moves 4 pixels per tick, wrapping at inner - w: at
            // inner 100 it runs from x 1 to 77 and starts over. Math.max keeps the modulo away
            // from zero at tiny widths.
            x = 1 + (tick * 4) % Math.max(1, inner - w);
        }
        if (w > 0 && skin == null) {
            e.gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE));
            e.gc.fillRectangle(x, 1, w, r.height - 2);
        } else if (w > 0) {
            Rectangle img = skin.getImage().getBounds();
            e.gc.drawImage(skin.getImage(), 0, 0, img.width, img.height, x, 1, w, r.height - 2);
        }
    }
}
