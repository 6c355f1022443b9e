/*
 * Reads, writes and clears the local token cookie through WebUtil, using the cookie name in
 * TOKEN_KEY_LOCAL and the path "/".
 */
package com.draririx.ipnet.security.client;

import com.draririx.ipnet.security.utils.WebUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TokenUtil {
	public static String TOKEN_KEY_LOCAL = "secure.token.key";
	public static String TOKEN_DOMAIN = ".corp.example";

	public static void cleanTokenLocal(HttpServletRequest request, HttpServletResponse response) {
		WebUtil.removeCookie(request, response, "/", TOKEN_KEY_LOCAL);
	}

	public static void addTokenLocal(HttpServletRequest request, HttpServletResponse response, String token) {
		WebUtil.addCookie(request, response, TOKEN_KEY_LOCAL, token, "/");
	}

	public static String getTokenFromRequest(HttpServletRequest request) {
		String token = WebUtil.getValueFromCookie(request, TOKEN_KEY_LOCAL);
		// A missing or whitespace-only cookie falls back to the token request parameter, which may
		// itself be null.
		if (null == token || 0 == token.trim().length()) {
			token = request.getParameter("token");
		}
		return token;
	}

}
