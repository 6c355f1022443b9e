package com.draririx.ipnet.security.utils;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebUtil {

	/**
	 * The value of the request's cookie of that name, null when it has none.
	 */
	public static String getValueFromCookie(HttpServletRequest request, String name) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals(name)) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	public static void addCookie(HttpServletRequest request, HttpServletResponse response, String name, String value,
			String path) {
		Cookie cookie = new Cookie(name, value);
		cookie.setPath(path);
		response.addCookie(cookie);
	}

	/**
	 * Tells the browser to drop the cookie of that name and path.
	 */
	public static void removeCookie(HttpServletRequest request, HttpServletResponse response, String path, String name) {
		Cookie cookie = new Cookie(name, "");
		cookie.setPath(path);
		cookie.setMaxAge(0);
		response.addCookie(cookie);
	}

	/**
	 * A url that starts with "http" is returned as it is; one that starts with "/" gets the
	 * request's scheme, host and port in front.
	 */
	public static String getAbsoluteReturnUrl(HttpServletRequest request, String url) {
		if (url.startsWith("/")) {
			return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + url;
		}
		return url;
	}
}
