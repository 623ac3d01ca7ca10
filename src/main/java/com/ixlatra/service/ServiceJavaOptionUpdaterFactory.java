package com.ixlatra.service;

import com.renrilin.lang.JavaOptionUpdater;
import com.renrilin.utils.Os;

import java.io.File;

/**
 * The JVM options file of the service's launcher.
 */
public class ServiceJavaOptionUpdaterFactory {

	/** @return the updater of conf/service.vmoptions, the options the service is started with on every OS */
	public static JavaOptionUpdater getJavaOptionUpdater(Os os) {
		return new JavaOptionUpdater(new File("conf", "service.vmoptions"));
	}
}
