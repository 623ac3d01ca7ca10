/*
 * Caches images by name in a static map. getImage loads a name from the class path through the
 * default display on its first request, and later calls return that same Image. The skin factories
 * wrap the cached image rather than loading their own.
 */
package com.ixlatra.desktop.utils;

import com.renrilin.swt.component.ButtonSkin;
import com.renrilin.swt.component.ProgressSkin;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * The desktop's images, read once from images/&lt;name&gt;.png on the class path and kept for
 * the life of the program.
 */
public class CPImage {

    private static final Map<String, Image> images = new HashMap<String, Image>();

    private CPImage() {
    }

    /**
     * Synchronized so that two threads asking for the same new name do not both load it.
     */
    public static synchronized Image getImage(String name) {
        Image image = images.get(name);
        if (image == null) {
            InputStream in = CPImage.class.getResourceAsStream("/images/" + name + ".png");
            if (in == null) {
                // A missing resource throws, and nothing is cached, so a later call tries again.
                throw new IllegalArgumentException("No image " + name);
            }
            try {
                image = new Image(Display.getDefault(), in);
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    // read already
                }
            }
            // Only reached when the Image was built; if the constructor throws, nothing is stored.
            images.put(name, image);
        }
        return image;
    }

    public static ButtonSkin getButtonSkin(String name) {
        return new ButtonSkin(getImage(name));
    }

    public static ProgressSkin getProgressSkin(String name) {
        return new ProgressSkin(getImage(name));
    }
}
