package com.renrilin.i18n;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts by key from resource bundles, the first bundle holding a key winning; texts with
 * arguments are MessageFormat patterns. A key no bundle holds stands for itself, followed by its
 * arguments. One instance serves the whole program (setInstance).
 */
public class Text {

    private static volatile Text instance = new Text();

    private final List<ResourceBundle> bundles;

    public Text(ResourceBundle... bundles) {
        this.bundles = new ArrayList<ResourceBundle>(Arrays.asList(bundles));
    }

    public static Text getInstance() {
        return instance;
    }

    public static void setInstance(Text text) {
        instance = text;
    }

    public String getString(String key, Object... args) {
        for (ResourceBundle b : this.bundles) {
            try {
                final String pattern = b.getString(key);
                return args == null || args.length == 0 ? pattern : MessageFormat.format(pattern, args);
            } catch (MissingResourceException e) {
                // try the next bundle
            }
        }
        return args == null || args.length == 0 ? key : key + " " + Arrays.toString(args);
    }
}
