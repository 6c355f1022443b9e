package com.draririx.ipnet.nhm.common;

/**
 * Thrown when a part of the application can't be started.
 */
public class AppStartupException extends Exception {

	private static final long serialVersionUID = 1L;

	public AppStartupException(String message) {
		super(message);
	}
}
