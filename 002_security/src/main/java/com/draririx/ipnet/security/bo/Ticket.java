package com.draririx.ipnet.security.bo;

import java.io.Serializable;

/**
 * A token of the SSO server and the user it was issued to.
 */
public class Ticket implements Serializable {

	private static final long serialVersionUID = 1L;

	private String token;
	private LogonUser user;

	public Ticket(String token, LogonUser user) {
		this.token = token;
		this.user = user;
	}

	public LogonUser getUser() {
		return user;
	}

	/**
	 * The token's text.
	 */
	public String toTokenStr() {
		return token;
	}
}
