package com.ixlatra.service;

import java.io.File;

/**
 * Files the service keeps in its conf folder under the working folder.
 */
public class CpsFolders {

	private static final String CONF = "conf";

	/** @return the local copy of the proxy auto-config file */
	public static String getPACFile() {
		return new File(CONF, "proxy.pac").getPath();
	}
}
