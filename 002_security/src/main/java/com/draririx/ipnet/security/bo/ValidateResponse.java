package com.draririx.ipnet.security.bo;

import java.io.Serializable;

/**
 * What the SSO server's validate service writes, serialized: whether the token is live, and its
 * Ticket when it is.
 */
public class ValidateResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean success;
	private Ticket ticket;

	public ValidateResponse(boolean success, Ticket ticket) {
		this.success = success;
		this.ticket = ticket;
	}

	public boolean isSuccess() {
		return success;
	}

	public Ticket getTicket() {
		return ticket;
	}
}
