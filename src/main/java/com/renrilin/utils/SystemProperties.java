/*
 * Reads the JVM's system properties once, in a static initializer, to classify the operating
 * system and its version, the Windows drive root, CPU byte order and 64-bit data model, and keeps
 * those results in static fields. All typed lookups delegate to one shared PropertiesUtil that
 * wraps System.getProperties(). setProperty writes to both that wrapper and the JVM properties, so
 * later lookups agree, but the detected OS fields are never recomputed. Other helpers list user
 * home folders under a base folder chosen per OS, and log OS, JVM, memory and garbage-collection
 * details.
 */
package com.renrilin.utils;

import com.renrilin.io.FileUtility;

import java.io.File;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SystemProperties {

	private static final Logger log = Logger.getLogger(SystemProperties.class.getName());

	/**
	 * Must stay declared above the static block, which reads it; Java rejects a simple-name read
	 * of a static field before its declaration.
	 */
	private static PropertiesUtil props = new PropertiesUtil(System.getProperties());

	private static Os os;

	private static OsVersion osVersion;

	/**
	 * Drive prefix including the colon, such as "D:". It keeps its default "C:" on every OS but
	 * Windows.
	 */
	private static String winOSRoot;
	private static boolean cpuLittleEndian;
	private static boolean arch64bit;

	/**
	 * Any macOS home folder whose absolute path contains this text is left out of getUserHomes.
	 */
	private static final String MAC_DELETED_USERS = "Deleted Users";

	static {
		// Defaults are set first, so a missing property leaves the values "C:", little-endian and
		// Other.
		winOSRoot = "C:";
		cpuLittleEndian = true;
		osVersion = OsVersion.Other;

		String osName = props.getOptional("os.name");
		os = getOs(osName);

		String osVersionString = props.getOptional("os.version").toLowerCase();

		if (os.equals(Os.Windows)) {
			// Prefix matches on the lowercased version: "6.1" gives WindowsVista and "5.1" gives
			// WindowsXp. Any other version, such as "10.0", stays Other.
			if (osVersionString.startsWith("6.")) {
				osVersion = OsVersion.WindowsVista;
			} else if (osVersionString.startsWith("5.")) {
				osVersion = OsVersion.WindowsXp;
			}

			String tmp = props.getOptional("java.io.tmpdir");
			if (LangUtils.hasValue(tmp)) {
				// The root is the text before the first colon plus the colon, e.g. "C:\Temp" gives
				// "C:". A temp path with no colon keeps the default.
				int index = tmp.indexOf(":");
				if (index > -1) {
					winOSRoot = tmp.substring(0, index) + ":";
				}
			}
		} else if (os.equals(Os.Macintosh)) {
			if (osVersionString.startsWith("10.5")) {
				osVersion = OsVersion.MacLeopard;
			} else if (osVersionString.startsWith("10.4")) {
				osVersion = OsVersion.MacTiger;
			}
		}

		// sun.cpu.endian must equal "little" in any case. If it is absent, the unicode encoding
		// property, e.g. "UnicodeLittle", is checked for the substring. If neither exists, the
		// default of true stays.
		String endian = props.getOptional("sun.cpu.endian");
		if (LangUtils.hasValue(endian)) {
			cpuLittleEndian = "little".equals(endian.toLowerCase());
		} else {
			endian = props.getOptional("sun.io.unicode.encoding");
			if (LangUtils.hasValue(endian)) {
				cpuLittleEndian = endian.toLowerCase().indexOf("little") > -1;
			}
		}

		// A missing data model counts as "32", so only an exact "64" sets the flag.
		String arch = props.getOptional("sun.arch.data.model", "32");
		if ("64".equals(arch)) {
			arch64bit = true;
		}
	}

	/**
	 * Lowercases the name and tests whole-string regexes in this order, so a name containing
	 * "windows" wins over later patterns. "Mac OS X" matches the mac pattern. An unknown name,
	 * such as "Darwin", or a null name gives Other.
	 */
	public static Os getOs(String osName) {
		if (osName != null) {
			osName = osName.toLowerCase();

			if (osName.matches(".*windows.*")) {
				return Os.Windows;
			} else if (osName.matches(".*linux.*")) {
				return Os.Linux;
			} else if (osName.matches(".*mac.*os.*")) {
				return Os.Macintosh;
			} else if (osName.matches(".*sunos.*")) {
				return Os.Solaris;
			}
		}

		return Os.Other;
	}

	public static String getWinOSRoot() {
		return winOSRoot;
	}

	public static boolean isCpuLittleEndian() {
		return cpuLittleEndian;
	}

	public static boolean isArch64bit() {
		return arch64bit;
	}

	public static String getRequired(String propertyName) {
		return props.getRequired(propertyName);
	}

	public static String getOptional(String propertyName) {
		return props.getOptional(propertyName);
	}

	public static String getOptional(String propertyName, String defaultValue) {
		return props.getOptional(propertyName, defaultValue);
	}

	public static long getOptionalLong(String propertyName, long defaultValue) {
		return props.getOptionalLong(propertyName, defaultValue);
	}

	public static int getRequiredInt(String propertyName) {
		return props.getRequiredInt(propertyName);
	}

	public static Integer getOptionalInt(String propertyName) {
		return props.getOptionalInt(propertyName);
	}

	/**
	 * Unlike the default-taking overloads that delegate, this parses here. A missing property
	 * gives the default, " 42 " is trimmed to 42, and non-numeric text throws a RuntimeException
	 * instead of falling back to the default.
	 */
	public static int getOptionalInt(String propertyName, int defaultValue) {
		int value = defaultValue;
		String propertyValue = null;
		try {
			propertyValue = props.getOptional(propertyName);
			if (propertyValue != null) {
				value = Integer.parseInt(propertyValue.trim());
			}
			return value;
		} catch (Exception e) {
			throw new RuntimeException("Failed to parse not-null '" + propertyValue + "' as a long.", e);
		}
	}

	public static long getRequiredLong(String propertyName) {
		return props.getRequiredLong(propertyName);
	}

	public static float getRequiredFloat(String propertyName) {
		return props.getRequiredFloat(propertyName);
	}

	public static boolean getRequiredBoolean(String propertyName) {
		return props.getRequiredBoolean(propertyName);
	}

	public static Boolean getOptionalBoolean(String propertyName) {
		return props.getOptionalBoolean(propertyName);
	}

	public static boolean getOptionalBoolean(String propertyName, boolean defaultValue) {
		return props.getOptionalBoolean(propertyName, defaultValue);
	}

	public static void dumpProperties() {
		props.dumpProperties();
	}

	/**
	 * When the level is disabled, nothing is logged, not even the START and END markers.
	 */
	public static void dumpProperties(Logger log, Level lvl) {
		if (log.isLoggable(lvl)) {
			log.log(lvl, "**** START: SYSTEM PROPERTIES ****");
			props.dumpProperties(log, lvl);
			log.log(lvl, "Locale.getDefault()=" + Locale.getDefault());
			log.log(lvl, "Charset.defaultCharset()=" + Charset.defaultCharset());
			log.log(lvl, "**** END: SYSTEM PROPERTIES ****");
		}
	}

	/**
	 * A missing key counts as "dev", so only "prd" in any case returns true.
	 */
	public static boolean isPrdEnv() {
		return (props.getOptional(SystemProperty.BUILD_ENV, "dev").equalsIgnoreCase("prd"));
	}

	public static boolean isDevEnv() {
		String val = props.getOptional(SystemProperty.BUILD_ENV);
		// A missing key returns false here, so with no key set both isPrdEnv and isDevEnv are
		// false.
		return val != null ? val.equalsIgnoreCase("dev") : false;
	}

	public static boolean isOs(Os os) {
		return SystemProperties.os.equals(os);
	}

	public static boolean isOsVersion(OsVersion version) {
		return osVersion.equals(version);
	}

	public static Os getOs() {
		return os;
	}

	public static OsVersion getOsVersion() {
		return osVersion;
	}

	public static String getLineSeparator() {
		return props.getOptional("line.separator");
	}

	public static String getUserHome() {
		return props.getOptional("user.home");
	}

	public static String getUserName() {
		return props.getOptional(SystemProperty.USER_NAME);
	}

	/**
	 * Returns the absolute paths, with separators normalised, of the immediate subdirectories of
	 * the base folder. The list is empty when the base is missing or listFiles returns null. Plain
	 * files are skipped, and Linux and any unrecognised OS use "/home".
	 */
	public static List<String> getUserHomes() {
		List<String> userHomes = new ArrayList<String>();

		String userBase = null;
		if (isOs(Os.Windows)) {
			if (!isOsVersion(OsVersion.WindowsXp)) {
				// e.g. "C:/Users". Every version other than 5.x takes this branch.
				userBase = winOSRoot + "/Users";
			} else {
				// Reached only when the version was detected as 5.x.
				userBase = winOSRoot + "/Documents and Settings";
			}
		} else if (isOs(Os.Macintosh)) {
			userBase = "/Users";
		} else if (isOs(Os.Solaris)) {
			userBase = "/export/home";
		} else {
			userBase = "/home";
		}

		if (userBase != null) {
			File base = new File(userBase);
			if (base.exists()) {
				File[] files = base.listFiles();
				if (files != null && files.length > 0) {
					String safePath;
					for (File file : files) {
						if (file.isDirectory()) {
							safePath = FileUtility.fixSeparators(file.getAbsolutePath());
							// The check runs on the whole path, so a deleted-users folder is
							// dropped wherever the text appears.
							if (isOs(Os.Macintosh) && safePath.indexOf(MAC_DELETED_USERS) > -1) {
								continue;
							}
							userHomes.add(safePath);
						}
					}
				}
			}
		}

		log.info("getUserHomes(): userBase=" + userBase + ", userHomes=" + userHomes);
		return userHomes;
	}

	/**
	 * A null key does nothing. A null value removes the key from both the wrapper and the JVM
	 * properties, which keeps the two in step.
	 */
	public static void setProperty(String key, String value) {
		if (key != null) {
			if (value != null) {
				props.setProperty(key, value);
				System.setProperty(key, value);
			} else {
				props.removeProperty(key);
				System.getProperties().remove(key);
			}
		}
	}

	public static final void gc(String msg) {
		gc(msg, Level.FINER);
	}

	/**
	 * Memory is logged before and after the System.gc() request, so the two lines can be compared.
	 */
	public static final void gc(String msg, Level lvl) {
		// Run garbage collection
		logMemory(msg, lvl);
		log.log(lvl, "===  GARBAGE COLLECT: " + msg + " ===");
		System.gc();
		logMemory(msg, lvl);
	}

	public static final void logEnvironment(Level lvl) {
		String os = getOsDetails();
		log.log(lvl, "OS=" + os);
		String jvmDetails = getJvmDetails();
		log.log(lvl, "JVM=" + jvmDetails);
	}

	public static final String getOsDetails() {
		String osName = getOptional("os.name");
		String osPatch = getOptional("sun.os.patch.level");
		// A missing or "unknown" patch level adds nothing. With patch "Service Pack 1", version
		// "6.1" and arch "amd64", the result reads "<name> Service Pack 1 (6.1, amd64)".
		if (osPatch != null && !osPatch.equals("unknown")) {
			osPatch = " " + osPatch;
		} else {
			osPatch = "";
		}
		String osVersion = SystemProperties.getOptional("os.version");
		String osArch = getOptional("os.arch");
		String os = MessageFormat.format("{0}{1} ({2}, {3})", osName, osPatch, osVersion, osArch);
		return os;
	}

	public static final String getJvmDetails() {
		String javaName = getOptional("java.runtime.name");
		String javaVersion = getOptional("java.runtime.version");
		String javaBits = getOptional("sun.arch.data.model");
		// MessageFormat prints a missing property as "null", e.g. "(1.6.0, null-bit)" when the
		// data model is absent.
		String jvm = MessageFormat.format("{0} ({1}, {2}-bit)", javaName, javaVersion, javaBits);
		return jvm;
	}

	public static final String getMemoryDetails() {
		Runtime r = Runtime.getRuntime();
		return "maxMemory=" + com.renrilin.io.Byte.formatInMB(r.maxMemory()) + ", totalMemory="
				+ com.renrilin.io.Byte.formatInMB(r.totalMemory()) + ", freeMemory=" + com.renrilin.io.Byte.formatInMB(r.freeMemory());
	}

	public static final void logMemory(String msg, Level lvl) {
		log.log(lvl, "== MEMORY " + msg + "; " + getMemoryDetails());
	}

	/**
	 * Prints the detected OS, then dumps every property through the wrapper's own dumpProperties.
	 */
	public static void main(String[] args) {
		System.out.println("os: " + getOs());
		SystemProperties.dumpProperties();
	}
}
