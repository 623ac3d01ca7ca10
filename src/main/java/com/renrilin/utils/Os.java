/*
 * Operating system families as constants, with Other for any remaining system.
 */
package com.renrilin.utils;

public enum Os {
    Windows, Linux, Macintosh, Solaris, Other
}
