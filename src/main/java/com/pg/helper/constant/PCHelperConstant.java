/*
 * Each setting is read anew on every call, so a system property set at run time, as the tests do,
 * takes effect from the next call on.
 */
package com.pg.helper.constant;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The settings of privacygateway.properties. A system property of the same name (-Dname=value)
 * takes the place of a setting.
 */
public final class PCHelperConstant {

	private static final Properties PROPERTIES = new Properties();

	static {
		// If the file is not on the class path, the stream is null, load throws, and the class
		// cannot be initialised.
		try (InputStream in = PCHelperConstant.class.getResourceAsStream("/privacygateway.properties")) {
			PROPERTIES.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private PCHelperConstant() {
	}

	private static String getProperty(String name) {
		return System.getProperty(name, PROPERTIES.getProperty(name));
	}

	public static boolean isJobsStopEnabled() {
		// parseBoolean gives false for anything but "true" in any letter case, a missing setting
		// included.
		return Boolean.parseBoolean(getProperty("stopJobsEnabled"));
	}

	/**
	 * The job's name is itself the key, such as CapacityMgmtJobTrigger in the tests.
	 */
	public static boolean isJobEnabled(String jobName) {
		return Boolean.parseBoolean(getProperty(jobName));
	}

	/** Milliseconds between two runs of a capacity job. */
	public static int getODBCallFrequency() {
		return Integer.parseInt(getProperty("odbCallFrequency"));
	}

	/**
	 * A missing or non-numeric value throws NumberFormatException.
	 */
	public static int getDelayInUploadInSec() {
		return Integer.parseInt(getProperty("delayInUploadInSec"));
	}
}
