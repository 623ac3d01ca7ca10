package com.renrilin.lang;

import java.io.File;

/**
 * Puts the application's native library folder (lib under the working folder) on the library
 * paths of the JVM and of JNA.
 */
public class NativeLibraryLoader {

	/**
	 * @return a line telling the library paths, for the log
	 */
	public static String appendToPath() {
		final String lib = new File("lib").getAbsolutePath();
		for (String property : new String[] { "java.library.path", "jna.library.path" }) {
			final String path = System.getProperty(property);
			System.setProperty(property, path == null || path.isEmpty() ? lib : path + File.pathSeparator + lib);
		}
		return "java.library.path=" + System.getProperty("java.library.path") + ", jna.library.path=" + System.getProperty("jna.library.path");
	}
}
