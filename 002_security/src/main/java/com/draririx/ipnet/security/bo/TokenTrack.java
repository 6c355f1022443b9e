package com.draririx.ipnet.security.bo;

import javax.servlet.http.HttpSession;

/**
 * The HttpSession that signed in with a token.
 */
public class TokenTrack {

	private HttpSession session;

	public TokenTrack(HttpSession session) {
		this.session = session;
	}

	/**
	 * Ends the session.
	 */
	public void invalidate() {
		session.invalidate();
	}
}
