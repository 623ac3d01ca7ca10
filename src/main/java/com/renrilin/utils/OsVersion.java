/*
 * Specific operating system releases as constants, with Other for any unlisted one.
 */
package com.renrilin.utils;

public enum OsVersion {
    Other, WindowsXp, WindowsVista, MacTiger, MacLeopard, Solaris, OpenSolaris
}
