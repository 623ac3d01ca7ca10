package com.renrilin.swt.component;

import org.eclipse.swt.graphics.Image;

/**
 * The look of an ImageButton: its image (drawn greyed while disabled).
 */
public class ButtonSkin {

    private final Image image;

    public ButtonSkin(Image image) {
        this.image = image;
    }

    public Image getImage() {
        return image;
    }
}
