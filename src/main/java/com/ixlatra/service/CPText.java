package com.ixlatra.service;

import com.renrilin.i18n.Text;
import com.renrilin.utils.Formatter;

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

    /**
     * @return the count and the noun of the key: its text for one, else the text of key.plural
     *         (without one, the English plural of the key's text), e.g. "3 files", "2 directories"
     */
    public static String getPlural(String key, long count) {
        final String noun = getString(key);
        if (count == 1) {
            return count + " " + noun;
        }
        final String pluralKey = key + ".plural";
        String plural = getString(pluralKey);
        if (plural.equals(pluralKey)) {
            final boolean consonantY = noun.length() > 1 && noun.endsWith("y") && "aeiou".indexOf(noun.charAt(noun.length() - 2)) < 0;
            plural = consonantY ? noun.substring(0, noun.length() - 1) + "ies" : Formatter.plural(noun, count);
        }
        return count + " " + plural;
    }

    /**
     * @return a duration, e.g. "2 hours" (Formatter.getElapsedTimeString)
     */
    public static String getElapsedTimeString(long millis) {
        return Formatter.getElapsedTimeString(millis);
    }

    public static String getElapsedTimeString(long millis, boolean round) {
        return Formatter.getElapsedTimeString(millis, round);
    }
}
