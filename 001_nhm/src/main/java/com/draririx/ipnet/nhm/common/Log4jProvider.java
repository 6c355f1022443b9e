/*
 * Configures log4j once per process from a properties file; whichever getInstance call runs first
 * decides the file, and later calls return that same instance.
 */
package com.draririx.ipnet.nhm.common;

import org.apache.log4j.PropertyConfigurator;

public class Log4jProvider {
	private static Log4jProvider instance;
	/**
	 * Resolves to ./conf on Windows and ../conf elsewhere, relative to the working directory.
	 */
	public static final String PATH= System.getProperty("os.name").startsWith("Windows") ? "." : "..";
	
	private Log4jProvider() {
		PropertyConfigurator.configure(PATH+ "/conf/log4j.properties");
	}

	private Log4jProvider(String filePath) {
		PropertyConfigurator.configure(filePath);
	}

	public static Log4jProvider getInstance() {
		if (instance == null) {
			instance = new Log4jProvider();
		}
		return instance;
	}

	public static Log4jProvider getInstance(String filePath) {
		if (instance == null) {
			instance = new Log4jProvider(filePath);
		}
		return instance;
	}
}
