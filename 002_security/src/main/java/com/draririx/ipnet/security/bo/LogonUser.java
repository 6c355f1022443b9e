package com.draririx.ipnet.security.bo;

import java.io.Serializable;

/**
 * The signed-in user, as the SSO server hands it in a Ticket.
 */
public class LogonUser implements Serializable {

	private static final long serialVersionUID = 1L;

	private String username;
	private String userType;

	public LogonUser(String username, String userType) {
		this.username = username;
		this.userType = userType;
	}

	public String getUsername() {
		return username;
	}

	public String getUserType() {
		return userType;
	}
}
