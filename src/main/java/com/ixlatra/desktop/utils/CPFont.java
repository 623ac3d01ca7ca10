package com.ixlatra.desktop.utils;

import java.util.Properties;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

/**
 * The desktop's fonts: DEFAULT is the system font, SMALL two points smaller. loadFonts takes the
 * face and size from the desktop settings ("font.name", "font.size") where they are given; until
 * it is called the fonts of the default display are used.
 */
public class CPFont {

    public static Font DEFAULT;

    public static Font SMALL;

    static {
        loadFonts(Display.getDefault(), new Properties());
    }

    private CPFont() {
    }

    public static void loadFonts(Display display, Properties properties) {
        FontData system = display.getSystemFont().getFontData()[0];
        String name = properties.getProperty("font.name", system.getName());
        int size = Integer.parseInt(properties.getProperty("font.size", String.valueOf(system.getHeight())));
        Font oldDefault = DEFAULT;
        Font oldSmall = SMALL;
        DEFAULT = new Font(display, name, size, system.getStyle());
        SMALL = new Font(display, name, Math.max(size - 2, 6), system.getStyle());
        disposeFont(oldDefault);
        disposeFont(oldSmall);
    }

    private static void disposeFont(Font font) {
        if (font != null && !font.isDisposed()) {
            font.dispose();
        }
    }
}
