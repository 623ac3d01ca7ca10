package com.renrilin.lang;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The class path of this JVM.
 */
public class ClassPathHacker {

	private static final Logger log = Logger.getLogger(ClassPathHacker.class.getName());

	/** Logs each entry of the class path at the given level. */
	public static void logURLs(Level level) {
		if (log.isLoggable(level)) {
			for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
				log.log(level, "classpath: " + new File(entry).toURI());
			}
		}
	}
}
