/*
 * Part of the macOS Spotlight stand-in (see Spotlight): builds Spotlight query expressions as
 * text, e.g. (kMDItemAttributeChangeDate > $time.now(-30) && com_apple_backup_excludeItem != "x").
 */
package com.renrilin.os.mac.spotlight;

public class QE {

    /** The value is put as given: a time expression such as $time.now(-30). */
    public static String gt(String attribute, String value) {
        return attribute + " > " + value;
    }

    public static String notEq(String attribute, String value) {
        return attribute + " != \"" + value + "\"";
    }

    public static String and(String left, String right) {
        return "(" + left + " && " + right + ")";
    }
}
