package com.renrilin.logging;

import java.util.logging.Level;

/**
 * Log lines written straight to standard out, for use before logging is set up (start up and
 * shut down). FINE lines are written only when the system property systemOut.fine is true.
 */
public class SystemOut {

	public static void info(Class<?> c, String method, String msg) {
		log(Level.INFO, c, method, msg);
	}

	public static void fine(Class<?> c, String method, String msg) {
		log(Level.FINE, c, method, msg);
	}

	public static void warning(Class<?> c, String method, String msg, Throwable t) {
		log(Level.WARNING, c, method, msg);
		t.printStackTrace(System.out);
	}

	public static void log(Level level, Class<?> c, String method, String msg) {
		if (level.intValue() < Level.INFO.intValue() && !Boolean.getBoolean("systemOut.fine")) {
			return;
		}
		System.out.println(level + " " + c.getSimpleName() + "." + method + ": " + msg);
	}
}
