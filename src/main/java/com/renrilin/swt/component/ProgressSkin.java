package com.renrilin.swt.component;

import org.eclipse.swt.graphics.Image;

/**
 * The look of a ProgressBar: the image stretched over the completed part.
 */
public class ProgressSkin {

    private final Image image;

    public ProgressSkin(Image image) {
        this.image = image;
    }

    public Image getImage() {
        return image;
    }
}
