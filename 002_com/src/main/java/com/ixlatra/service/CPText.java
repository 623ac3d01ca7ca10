package com.ixlatra.service;

import com.renrilin.i18n.Text;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The service's texts, for the default locale: the bundle "txt" (txt_&lt;locale&gt;.properties)
 * read from lang/custom/ and then lang/ in the working folder, so custom texts win.
 */
public class CPText {

    private static final Logger log = Logger.getLogger(CPText.class.getName());

    private static final String BUNDLE = "txt";

    private static final String[] FOLDERS = { "lang/custom/", "lang/" };

    private static Text instance;

    private CPText() {
    }

    /**
     * @return the texts for the current default locale, read once until clearInstance
     */
    public static synchronized Text getTextInstance() {
        if (instance == null) {
            final Locale locale = Locale.getDefault();
            final List<ResourceBundle> bundles = new ArrayList<ResourceBundle>();
            for (String folder : FOLDERS) {
                final File dir = new File(folder);
                if (!dir.isDirectory()) {
                    continue;
                }
                try {
                    final ClassLoader loader = new URLClassLoader(new URL[] { dir.toURI().toURL() }, null);
                    bundles.add(ResourceBundle.getBundle(BUNDLE, locale, loader));
                } catch (MissingResourceException | MalformedURLException e) {
                    log.log(Level.FINE, "No texts in " + dir.getAbsolutePath() + " for " + locale);
                }
            }
            instance = new Text(bundles.toArray(new ResourceBundle[bundles.size()]));
        }
        return instance;
    }

    /**
     * Drops the texts read, so the next use reads them again (after a change of locale).
     */
    public static synchronized void clearInstance() {
        instance = null;
    }

    public static String getString(String key, Object... args) {
        return getTextInstance().getString(key, args);
    }
}
